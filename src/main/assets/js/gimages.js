function () {
    var sent = 0;
    function report(event) {
        var items = [];
        var images = document.getElementsByTagName('img');
        for (var i = 0; i < images.length && items.length < MAX_COUNT; i++) {
            if (images[i].src.indexOf('http') == 0) {
                items.push(images[i].src);
            }
        }
        if (items.length > sent) {
            sent = items.length;
            window.location.href = 'dbevent://' + event + '&' + encodeURIComponent(JSON.stringify({items: items}));
        }
        return items.length;
    }
    if (report('onLoaded') == 0) {
        window.location.href = 'dbevent://onLoaded&' + encodeURIComponent(JSON.stringify({items: []}));
    }
    new MutationObserver(function () {
        report('onDivContentChange');
    }).observe(document.body, {childList: true, subtree: true});
}
