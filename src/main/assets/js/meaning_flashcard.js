function showFlashCardIndicator(id) { document.getElementById(id).style.display = 'block'; }
function hideFlashCardIndicator(id) { document.getElementById(id).style.display = 'none'; }
function setFlashCardMode() { document.body.className = 'flashcard'; }
function setMeaningContent(base64Html, extra) {
  var bytes = atob(base64Html);
  var html = decodeURIComponent(Array.prototype.map.call(bytes, function (c) {
    return '%' + ('00' + c.charCodeAt(0).toString(16)).slice(-2);
  }).join(''));
  document.getElementById('meaning').innerHTML = html;
}
function decodeText(base64Html) {
  var bytes = atob(base64Html);
  return decodeURIComponent(Array.prototype.map.call(bytes, function (c) {
    return '%' + ('00' + c.charCodeAt(0).toString(16)).slice(-2);
  }).join(''));
}
// A tap on a word of the meanings looks it up: dbevent://webview_onWLinkClicked&["", word].
function switchToTapMode(options) {
  document.body.onclick = function (e) {
    if (e.target.tagName == 'A' || e.target.tagName == 'INPUT') return;
    var selection = window.getSelection();
    if (selection.isCollapsed && selection.modify) {
      selection.modify('move', 'backward', 'word');
      selection.modify('extend', 'forward', 'word');
    }
    var word = selection.toString().trim();
    if (word.length > 0)
      location.href = 'dbevent://webview_onWLinkClicked&' + encodeURIComponent(JSON.stringify(['', word]));
  };
}
// An online dictionary's answer fills its element and shows its section.
function showOnlineDict(elementId, base64Html, dictId, sectionId) {
  var element = document.getElementById(elementId);
  if (element) element.innerHTML = decodeText(base64Html);
  var section = document.getElementById(sectionId);
  if (section) section.style.display = 'block';
}
function hideDictMeaning(dictId) {
  var section = document.getElementById('meaning-' + dictId);
  if (section) section.style.display = 'none';
}
