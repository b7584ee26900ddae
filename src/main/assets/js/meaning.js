// Script of the meanings pages (meaning.html, meaning_night.html). The app hands texts over
// Base64-encoded (UTF-8) and is called back through dbevent://<method>&<argument> addresses.

function decodeText(text) {
    return decodeURIComponent(escape(atob(text)));
}

function callApp(method, argument) {
    window.location.href = 'dbevent://' + method + '&' + argument;
}

// The meanings of all dictionaries, built from js/meaning_template.html; hidden: JSON array of
// the ids of dictionaries whose meaning the user folded away.
function setMeaningContent(meanings, hidden) {
    document.getElementById('content').innerHTML = decodeText(meanings);
    var ids = hidden ? JSON.parse(hidden) : [];
    for (var i = 0; i < ids.length; i++) {
        var meaning = document.getElementById(ids[i] + '-def');
        if (meaning) {
            meaning.style.display = 'none';
        }
    }
    showFirstAllTab(null);
}

// A tap on a dictionary's fold mark folds its meaning away or back, and tells the app.
function toggleDictMeaning(dictId) {
    var meaning = document.getElementById(dictId + '-def');
    if (meaning.style.display == 'none') {
        meaning.style.display = 'block';
        callApp('onMeaningShown', dictId);
    } else {
        meaning.style.display = 'none';
        callApp('onMeaningHidden', dictId);
    }
}

// A tap on a word of a meaning: the word with the words before and after it.
function wlinkClicked(span) {
    var prev = span.previousElementSibling, next = span.nextElementSibling;
    var words = [prev ? prev.textContent.trim() : '', span.textContent.trim(), next ? next.textContent.trim() : ''];
    callApp('webview_onWLinkClicked', encodeURIComponent(JSON.stringify(words)));
}

// A tap on a word of a meaning selects it.
function switchToTapMode(options) {
    document.body.onclick = function () {
        var selection = window.getSelection();
        if (selection.isCollapsed && selection.modify) {
            selection.modify('move', 'backward', 'word');
            selection.modify('extend', 'forward', 'word');
        }
    };
}

function scrollToTopPage() {
    window.scrollTo(0, 0);
}

function showOptionContent() {
    document.getElementById('content').style.visibility = 'visible';
}

// An online dictionary's answer: fills its element and shows its section.
function showOnlineDict(elementId, meaning, dictId, sectionId) {
    var element = document.getElementById(elementId);
    if (element) {
        element.innerHTML = decodeText(meaning);
    }
    var section = document.getElementById(sectionId);
    if (section) {
        section.style.display = 'block';
    }
}

function hideDictMeaning(dictId) {
    var section = document.getElementById('meaning-' + dictId);
    if (section) {
        section.style.display = 'none';
    }
}

function showDictMeaning(dictId) {
    var section = document.getElementById('meaning-' + dictId);
    if (section) {
        section.style.display = 'block';
    }
}

// The picture of the word: 'file:///' followed by the Base64 of its path.
function updatePicDictWithURL(url) {
    var image = document.querySelector('#wikipic-def img');
    if (image) {
        image.src = 'file://' + decodeText(url.substring('file:///'.length));
    }
}

// Speakers show a sound being fetched (word: the page's word, hash: an example's) until it plays.
function onSoundLoading(word) {
    document.body.classList.add('sound-loading');
}

function onSoundLoaded(word) {
    document.body.classList.remove('sound-loading');
}

function onSoundLoadingExt(hash) {
    document.body.classList.add('sound-loading');
}

function onSoundLoadedExt(path) {
    document.body.classList.remove('sound-loading');
}

// Tabs: All shows the meanings; the other tabs (definition, synonyms, related, picture) show
// their own HTML in place of them.
function showFirstAllTab(unused) {
    document.getElementById('content').style.display = 'block';
    document.getElementById('other').style.display = 'none';
}

function showOtherTab(html) {
    var other = document.getElementById('other');
    other.innerHTML = decodeText(html);
    other.style.display = 'block';
    document.getElementById('content').style.display = 'none';
}

function showPicTab(html) {
    showOtherTab(html);
}

function jumpToSelectDict(dictId) {
    showFirstAllTab(null);
    var section = document.getElementById('meaning-' + decodeText(dictId));
    if (section) {
        section.scrollIntoView();
    }
}

function showDictionaryMeaningWithId(dictId) {
    var id = decodeText(dictId);
    showDictMeaning(id);
    var meaning = document.getElementById(id + '-def');
    if (meaning) {
        meaning.style.display = 'block';
    }
}

// The text of one dictionary's meaning, to share.
function getDictMeaningAsText(dictId) {
    var section = document.getElementById('meaning-' + dictId);
    return section ? section.innerText : '';
}
