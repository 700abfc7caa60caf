// The container's page script, answered for the page's ysp_init.js (AdapterEnterWebViewClient).
// It gives the page autoYSPlogin(), which the container calls after each load: the login form of
// the page's password-keeper site is filled from the yspUser bridge (the fields' XPaths, the
// account and the password) and sent. yspUser hands the account out once in ten minutes.
function autoYSPlogin() {
    var url = location.href;
    var find = function (xpath) {
        return document.evaluate(xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
    };
    var user = find(yspUser.getUserElementXPath(url));
    var pass = find(yspUser.getPassElementXPath(url));
    var name = user && pass ? yspUser.getUsername(url) : "";
    if (!name) return;
    user.value = name;
    pass.value = yspUser.getPassword(url);
    var submit = find(yspUser.getSubmitElementXPath(url));
    if (submit) submit.click();
}
