// Keeps the window scrolled to the newest rows while the remote-test page is still loading.
var autoScroll = setInterval(function () {
	if (document.body) {
		window.scrollTo(0, document.body.scrollHeight);
	}
	if (document.readyState == "complete") {
		clearInterval(autoScroll);
	}
}, 200);
