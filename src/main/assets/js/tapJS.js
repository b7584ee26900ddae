// Injected into web dictionary pages on the main screen: once switchToTapMode has run, a tap on a
// word sends it with the words before and after it to the app (dbevent://webview_onWLinkClicked).
function tapWordsAround(text, offset) {
    var words = [];
    var re = /[^\s.,?;:!"()\[\]{}]+/g;
    var m, at = -1;
    while ((m = re.exec(text)) !== null) {
        if (at < 0 && offset >= m.index && offset <= m.index + m[0].length) at = words.length;
        words.push(m[0]);
    }
    if (at < 0) return null;
    return [at > 0 ? words[at - 1] : "", words[at], at + 1 < words.length ? words[at + 1] : ""];
}

function switchToTapMode() {
    if (window.tapModeOn) return;
    window.tapModeOn = true;
    document.addEventListener('click', function (e) {
        var range = document.caretRangeFromPoint ? document.caretRangeFromPoint(e.clientX, e.clientY) : null;
        if (!range || range.startContainer.nodeType != 3) return;
        var words = tapWordsAround(range.startContainer.textContent, range.startOffset);
        if (!words) return;
        e.preventDefault();
        window.location.href = 'dbevent://webview_onWLinkClicked&' + encodeURIComponent(JSON.stringify(words));
    }, true);
    window.location.href = 'dbevent://webview_switchToTapModeDone&' + encodeURIComponent(window.location.href);
}
