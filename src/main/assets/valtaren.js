// Injected by CoreWebViewClient into every finished page: on a password keeper site, fills the
// login form with the account that the bridge object "valtaren" (CoreObject) keeps, and submits it.
(function () {
    var config = window.valtaren && valtaren.getSWAConfig(location.href);
    if (!config) return;
    config = JSON.parse(config);
    function find(xpath) {
        return document.evaluate(xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
    }
    var user = find(config.userNameXPath), password = find(config.passwordXPath), button = find(config.loginButtonXPath);
    if (!user || !password || !button) return;
    user.value = config.userName;
    password.value = config.password;
    button.click();
})();
