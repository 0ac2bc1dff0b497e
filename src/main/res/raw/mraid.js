/*
 * window.mraid: the MRAID 2 calls of a creative, forwarded through window.ormmaview
 * (ormma_bridge.js) to the MRAID bridge (MRAIDBridgeImplementation and the calls every bridge has).
 */
(function (window) {
    if (window.mraid) {
        return;
    }
    var view = window.ormmaview;

    var expandProperties = {
        width: -1,
        height: -1,
        useCustomClose: false,
        isModal: true
    };
    var resizeProperties = null;

    var copy = function (object) {
        var result = {}, key;
        for (key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    };

    var encoded = function (text) {
        return text === undefined || text === null ? text : encodeURIComponent(String(text));
    };

    var mraid = window.mraid = {
        getVersion: function () {
            return '2.0';
        },
        addEventListener: function (event, listener) {
            view.addEventListener(event, listener);
        },
        removeEventListener: function (event, listener) {
            view.removeEventListener(event, listener);
        },
        getState: function () {
            return view.state;
        },
        getPlacementType: function () {
            return view.placementType;
        },
        isViewable: function () {
            return view.viewable;
        },
        supports: function (feature) {
            return view.supports(feature);
        },
        getCurrentPosition: function () {
            return view.properties.currentPosition;
        },
        getDefaultPosition: function () {
            return view.properties.defaultPosition;
        },
        getMaxSize: function () {
            return view.properties.maxSize;
        },
        getScreenSize: function () {
            return view.properties.screenSize;
        },
        /** Width and height not set by the ad are the screen's. */
        getExpandProperties: function () {
            var properties = copy(expandProperties);
            var screen = view.properties.screenSize;
            if (screen && properties.width < 0) {
                properties.width = screen.width;
            }
            if (screen && properties.height < 0) {
                properties.height = screen.height;
            }
            return properties;
        },
        /** width, height, useCustomClose; also useBackground, backgroundColor, backgroundOpacity, lockOrientation. */
        setExpandProperties: function (properties) {
            var key;
            for (key in properties) {
                if (properties.hasOwnProperty(key) && key !== 'isModal') {
                    expandProperties[key] = properties[key];
                }
            }
            view.useCustomClose = !!expandProperties.useCustomClose;
        },
        expand: function (url) {
            view.call('expand', 'expandMRAID2', [url || null, JSON.stringify(mraid.getExpandProperties())]);
        },
        getResizeProperties: function () {
            return resizeProperties ? copy(resizeProperties) : undefined;
        },
        /** width, height, offsetX, offsetY, customClosePosition ('top-right', ...), allowOffscreen. */
        setResizeProperties: function (properties) {
            resizeProperties = copy(properties);
        },
        resize: function () {
            view.call('resize', 'resize', [JSON.stringify(resizeProperties || {})]);
        },
        close: function () {
            view.call('close', 'close', []);
        },
        open: function (url) {
            view.call('open', 'open', [String(url), false, false, false]);
        },
        useCustomClose: function (useCustomClose) {
            view.useCustomClose = !!useCustomClose;
            expandProperties.useCustomClose = view.useCustomClose;
            view.call('useCustomClose', 'useCustomClose', [view.useCustomClose]);
        },
        /** URL of a picture, or 'mraid://screenshot' / 'mraid://photo'. */
        storePicture: function (uri) {
            view.call('storePicture', 'storePicture', [String(uri)]);
        },
        /**
         * parameters: a W3C calendar event (start, end, summary, description, location, status,
         * transparency, reminder, recurrence); texts go URL-encoded, as the SDK decodes them.
         */
        createCalendarEvent: function (parameters) {
            var event = copy(parameters || {});
            event.description = encoded(event.description);
            event.location = encoded(event.location);
            event.summary = encoded(event.summary);
            var recurrence = event.recurrence ? JSON.stringify(event.recurrence) : null;
            delete event.recurrence;
            view.call('createCalendarEvent', 'createCalendarEvent', [JSON.stringify(event), recurrence]);
        },
        playVideo: function (uri) {
            view.call('playVideo', 'playVideo', [String(uri), false, true, true, false, [-1, -1, -1, -1], 'fullscreen', 'exit']);
        },
        /** Called by the SDK once the page has loaded: 'inline' or 'interstitial'. */
        setPlacementType: function (placementType) {
            view.placementType = placementType;
        }
    };
})(window);
