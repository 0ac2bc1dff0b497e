/*
 * window.Ormma: the ORMMA calls of a creative, forwarded through window.ormmaview (ormma_bridge.js)
 * to the ORMMA bridge (ORMMABridgeImplementation and the calls every bridge has).
 */
(function (window) {
    if (window.Ormma) {
        return;
    }
    var view = window.ormmaview;

    var expandProperties = {
        width: -1,
        height: -1,
        useBackground: false,
        backgroundColor: '#000000',
        backgroundOpacity: 1.0,
        isModal: true,
        lockOrientation: false,
        useCustomClose: false
    };

    var copy = function (object) {
        var result = {}, key;
        for (key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    };

    // a property set to true or to its own name ('autoplay', 'loop', ...)
    var isSet = function (properties, name, value) {
        var given = properties[name];
        return given === true || given === (value || name);
    };

    var Ormma = window.Ormma = {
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
        getSize: function () {
            return view.properties.size;
        },
        getMaxSize: function () {
            return view.properties.maxSize;
        },
        getScreenSize: function () {
            return view.properties.screenSize;
        },
        getDefaultPosition: function () {
            return view.properties.defaultPosition;
        },
        getOrientation: function () {
            return view.properties.orientation;
        },
        getKeyboardState: function () {
            return view.properties.keyboardState;
        },
        getNetwork: function () {
            return view.properties.network;
        },
        getLocation: function () {
            return view.properties.location;
        },
        getHeading: function () {
            return view.properties.heading;
        },
        getTilt: function () {
            return view.properties.tilt;
        },
        getExpandProperties: function () {
            return copy(expandProperties);
        },
        setExpandProperties: function (properties) {
            var key;
            for (key in properties) {
                if (properties.hasOwnProperty(key) && expandProperties.hasOwnProperty(key)) {
                    expandProperties[key] = properties[key];
                }
            }
            view.useCustomClose = !!expandProperties.useCustomClose;
        },
        /** dimensions: { x, y, width, height } (only the size is used); URL: content to expand to, or none. */
        expand: function (dimensions, URL) {
            var properties = copy(expandProperties);
            if (dimensions) {
                if (dimensions.width !== undefined) {
                    properties.width = dimensions.width;
                }
                if (dimensions.height !== undefined) {
                    properties.height = dimensions.height;
                }
            }
            view.call('expand', 'expandORMMA', [URL || null, JSON.stringify(properties)]);
        },
        resize: function (width, height) {
            view.call('resize', 'resize', [Math.round(width), Math.round(height)]);
        },
        close: function () {
            view.call('close', 'close', []);
        },
        hide: function () {
            view.call('hide', 'hide', []);
        },
        show: function () {
            view.call('show', 'show', []);
        },
        useCustomClose: function (useCustomClose) {
            view.useCustomClose = !!useCustomClose;
            view.call('useCustomClose', 'useCustomClose', [view.useCustomClose]);
        },
        /** controls: any of 'back', 'forward', 'refresh'. */
        open: function (URL, controls) {
            controls = controls || [];
            view.call('open', 'open', [String(URL), controls.indexOf('back') >= 0,
                controls.indexOf('forward') >= 0, controls.indexOf('refresh') >= 0]);
        },
        openMap: function (POI, fullscreen) {
            view.call('openMap', 'openMap', [String(POI), !!fullscreen]);
        },
        /**
         * properties: audio ('muted'), autoplay, controls, loop, position { left, top }, width, height,
         * startStyle ('normal' or 'fullscreen'), stopStyle ('normal' or 'exit').
         */
        playVideo: function (URL, properties) {
            var p = properties || {};
            var position = p.position || {};
            view.call('playVideo', 'playVideo', [String(URL), isSet(p, 'audio', 'muted'), isSet(p, 'autoplay'),
                isSet(p, 'controls'), isSet(p, 'loop'),
                [position.left === undefined ? -1 : position.left, position.top === undefined ? -1 : position.top,
                    p.width === undefined ? -1 : p.width, p.height === undefined ? -1 : p.height],
                p.startStyle || 'normal', p.stopStyle || 'normal']);
        },
        /** properties: autoplay, controls, loop, inline, startStyle, stopStyle. */
        playAudio: function (URL, properties) {
            var p = properties || {};
            view.call('playAudio', 'playAudio', [String(URL), isSet(p, 'autoplay'), isSet(p, 'controls'),
                isSet(p, 'loop'), isSet(p, 'inline'), p.startStyle || 'normal', p.stopStyle || 'normal']);
        },
        sendMail: function (recipient, subject, body) {
            view.call('sendMail', 'sendMail', [String(recipient), String(subject || ''), String(body || '')]);
        },
        sendSMS: function (recipient, body) {
            view.call('sendSMS', 'sendSMS', [String(recipient), String(body || '')]);
        },
        makeCall: function (number) {
            view.call('makeCall', 'makeCall', [String(number)]);
        },
        /** URL of a picture, or 'mraid://screenshot' / 'mraid://photo'. */
        storePicture: function (URL) {
            view.call('storePicture', 'storePicture', [String(URL)]);
        },
        /** date: a Date, milliseconds, or a text Date understands; the SDK takes milliseconds. */
        createEvent: function (date, title, body) {
            var time = date instanceof Date ? date.getTime() : (isNaN(Number(date)) ? new Date(date).getTime() : Number(date));
            view.call('createEvent', 'createEvent', [String(time), String(title || ''), String(body || '')]);
        },
        vibrate: function (repeat) {
            view.call('vibrate', 'vibrate', [String(repeat === undefined ? 1 : repeat)]);
        },
        showAlert: function (message) {
            view.call('showAlert', 'showAlert', [String(message)]);
        },
        /** Called by the SDK, e.g. Ormma.setState("DEFAULT"). */
        setState: function (state) {
            view.fireChangeEvent({ state: state });
        }
    };

    var libraryReady = function () {
        view.fireChangeEvent({ ready: '' });
    };

    /** Called by the SDK; a creative may declare its own ORMMAReady() instead. */
    window.ORMMAReady = libraryReady;

    // a creative's own ORMMAReady() is called once the SDK reports the ad ready
    view.addEventListener('ready', function () {
        if (typeof window.ORMMAReady === 'function' && window.ORMMAReady !== libraryReady) {
            window.ORMMAReady();
        }
    });
})(window);
