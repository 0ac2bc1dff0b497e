/*
 * The page side of the rich-media bridge. window.ormmaview keeps what the SDK reports through the
 * functions it injects (fireChangeEvent, fireErrorEvent, fireShakeEvent, getImageSize,
 * fireUseCustomClose), hands it to the listeners that Ormma (ormma.js) and mraid (mraid.js)
 * register, and forwards their calls to the Java interface window.GarvevoBridge.
 */
(function (window) {
    if (window.ormmaview) {
        return;
    }

    // events a Java controller has to be started for (UtilityController.activate / deactivate)
    var NATIVE_EVENTS = ['networkChange', 'locationChange', 'shake', 'tiltChange', 'headingChange',
        'orientationChange', 'screenChange', 'sizeChange', 'keyboardChange'];

    var listeners = {};

    var view = window.ormmaview = {
        state: 'loading',
        placementType: 'inline',
        viewable: false,
        useCustomClose: false,
        ready: false,
        // the last value of each key of a change event: size, maxSize, screenSize, currentPosition, ...
        properties: {}
    };

    /**
     * Calls a method of window.GarvevoBridge. A method that the ad's bridge lacks (the MRAID and the
     * ORMMA bridge differ) or that throws becomes an error event for the given action.
     */
    view.call = function (action, method, args) {
        var bridge = window.GarvevoBridge;
        if (!bridge || typeof bridge[method] !== 'function') {
            view.fireErrorEvent('Not supported by this ad view.', action);
            return undefined;
        }
        try {
            return bridge[method].apply(bridge, args || []);
        } catch (e) {
            view.fireErrorEvent(String(e && e.message ? e.message : e), action);
            return undefined;
        }
    };

    view.addEventListener = function (event, listener) {
        if (!event || typeof listener !== 'function') {
            view.fireErrorEvent('An event and a listener function are required.', 'addEventListener');
            return;
        }
        var list = listeners[event] || (listeners[event] = []);
        if (list.indexOf(listener) >= 0) {
            return;
        }
        list.push(listener);
        if (list.length === 1 && NATIVE_EVENTS.indexOf(event) >= 0) {
            view.call('addEventListener', 'activate', [event]);
        }
    };

    /** Without a listener, every listener of the event is removed. */
    view.removeEventListener = function (event, listener) {
        var list = listeners[event];
        if (!list || list.length === 0) {
            return;
        }
        if (listener === undefined) {
            list.length = 0;
        } else {
            var i = list.indexOf(listener);
            if (i < 0) {
                return;
            }
            list.splice(i, 1);
        }
        if (list.length === 0 && NATIVE_EVENTS.indexOf(event) >= 0) {
            view.call('removeEventListener', 'deactivate', [event]);
        }
    };

    view.fire = function (event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(window, args || []);
            } catch (e) {
                if (window.console) {
                    console.error('Listener of ' + event + ' failed: ' + e);
                }
            }
        }
    };

    view.supports = function (feature) {
        var supports = view.properties.supports || [];
        return supports.indexOf(feature) >= 0;
    };

    /**
     * Called by the SDK with the properties that changed, e.g.
     * { state : 'default', size : { width : 320, height : 50 }, network : 'wifi' } or { ready : '' }.
     */
    view.fireChangeEvent = function (properties) {
        var key, value;
        for (key in properties) {
            if (!properties.hasOwnProperty(key)) {
                continue;
            }
            value = properties[key];
            switch (key) {
                case 'state':
                    view.state = String(value).toLowerCase();
                    view.properties.state = view.state;
                    view.fire('stateChange', [view.state]);
                    break;
                case 'size':
                    view.properties.size = value;
                    view.fire('sizeChange', [value.width, value.height]);
                    break;
                case 'screenSize':
                    view.properties.screenSize = value;
                    view.fire('screenChange', [value.width, value.height]);
                    break;
                case 'orientation':
                    view.properties.orientation = value;
                    view.fire('orientationChange', [value]);
                    break;
                case 'keyboardState':
                    view.properties.keyboardState = value;
                    view.fire('keyboardChange', [value]);
                    break;
                case 'location':
                    view.properties.location = value;
                    view.fire('locationChange', [value.lat, value.lon, value.acc]);
                    break;
                case 'network':
                    view.properties.network = value;
                    view.fire('networkChange', [value !== 'offline' && value !== null, value]);
                    break;
                case 'heading':
                    view.properties.heading = value;
                    view.fire('headingChange', [value]);
                    break;
                case 'tilt':
                    // the SDK sends the components as strings
                    value = { x: Number(value.x), y: Number(value.y), z: Number(value.z) };
                    view.properties.tilt = value;
                    view.fire('tiltChange', [value.x, value.y, value.z]);
                    break;
                case 'viewable':
                    view.viewable = !!value;
                    view.properties.viewable = view.viewable;
                    view.fire('viewableChange', [view.viewable]);
                    break;
                case 'ready':
                    break;
                default:
                    // maxSize, currentPosition, defaultPosition, supports: kept for the getters
                    view.properties[key] = value;
            }
        }
        if (properties.hasOwnProperty('ready') && !view.ready) {
            view.ready = true;
            view.fire('ready', []);
        }
    };

    view.fireErrorEvent = function (message, action) {
        view.fire('error', [message, action]);
    };

    view.fireShakeEvent = function () {
        view.fire('shake', []);
    };

    /** Reports the size of the ad's first image (a simple image ad) to GarvevoBridge.onImageSize. */
    view.getImageSize = function () {
        var image = window.document.images[0];
        if (!image) {
            view.fireErrorEvent('The ad has no image.', 'getImageSize');
            return;
        }
        var report = function () {
            view.call('getImageSize', 'onImageSize', [image.naturalWidth || image.width, image.naturalHeight || image.height]);
        };
        if (image.complete) {
            report();
        } else {
            image.addEventListener('load', report);
        }
    };

    /** Sends the ad's last useCustomClose choice again (an interstitial asks for it once it is shown). */
    view.fireUseCustomClose = function () {
        view.call('useCustomClose', 'useCustomClose', [view.useCustomClose]);
    };
})(window);
