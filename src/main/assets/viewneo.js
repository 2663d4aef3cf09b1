/* Injected into interactive pages as a javascript: URL (InteractiveWebView,
   InteractiveCrosswalkView), possibly several times per page: it installs itself once, has no
   percent sign and evaluates to undefined so the page is kept.
   Page -> app: window.viewneoCallbacks.onNewActiveElement(hint) when a text field gets the focus,
   window.viewneoCallbacks.onNoInputElementSelected() when the focus leaves it.
   App -> page: ViewneoWebView.setActiveElementText(text) writes the app's text into that field. */
(function () {
    if (window.ViewneoWebView) {
        return;
    }

    var TEXT_TYPES = ['text', 'search', 'email', 'url', 'tel', 'password', 'number'];

    function isTextInput(element) {
        if (!element) {
            return false;
        }
        var tag = element.tagName ? element.tagName.toLowerCase() : '';
        if (tag === 'textarea') {
            return true;
        }
        if (tag === 'input') {
            var type = (element.getAttribute('type') || 'text').toLowerCase();
            return TEXT_TYPES.indexOf(type) >= 0;
        }
        return element.isContentEditable === true;
    }

    function callbacks() {
        return window.viewneoCallbacks;
    }

    var activeElement = null;

    document.addEventListener('focusin', function (event) {
        var target = event.target;
        if (isTextInput(target)) {
            activeElement = target;
            if (callbacks()) {
                callbacks().onNewActiveElement(target.getAttribute('placeholder') || target.name || '');
            }
        }
    }, true);

    document.addEventListener('focusout', function (event) {
        if (event.target === activeElement) {
            activeElement = null;
            if (callbacks()) {
                callbacks().onNoInputElementSelected();
            }
        }
    }, true);

    window.ViewneoWebView = {
        setActiveElementText: function (text) {
            var element = activeElement || document.activeElement;
            if (!isTextInput(element)) {
                return;
            }
            if (element.isContentEditable) {
                element.textContent = text;
            } else {
                element.value = text;
            }
            var input = document.createEvent('Event');
            input.initEvent('input', true, true);
            element.dispatchEvent(input);
            var change = document.createEvent('Event');
            change.initEvent('change', true, true);
            element.dispatchEvent(change);
        }
    };

    /* a field that already has the focus when the script arrives */
    if (isTextInput(document.activeElement)) {
        activeElement = document.activeElement;
        if (callbacks()) {
            callbacks().onNewActiveElement(activeElement.getAttribute('placeholder') || activeElement.name || '');
        }
    }
})();
