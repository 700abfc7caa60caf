// The container's script for the end of the page's body (ysp_body_init.js): the login form is in
// place by now, so the auto-login of _init.js (ysp_init.js) runs.
if (window.autoYSPlogin) autoYSPlogin();
