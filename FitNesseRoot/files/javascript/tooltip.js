// The "smart box" of the remote-test page: addKeyword() collects the remote-test commands,
// VisibleDivLayer() shows them in a box (a div layer) at the top right of the window.
var keywords = [];

function addKeyword(keyword) {
	keywords.push(keyword);
}

function VisibleDivLayer() {
	var layer = document.createElement("div");
	layer.id = "smartBox";
	layer.style.cssText = "position:fixed; top:8px; right:8px; padding:4px 8px; border:1px solid #888; background:#ffffe0; font-size:small;";
	layer.innerHTML = "<b>Commands</b><br/>" + keywords.join("<br/>");
	document.body.appendChild(layer);
}
