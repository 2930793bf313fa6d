/*
 * MRAID 2 bridge for MRDCreativeView.
 *
 * The creative calls the mraid object; each command becomes a mraid://<command>?<params> URL
 * that MRDWebViewClient.shouldOverrideUrlLoading hands to processMraidCommand. The native side
 * answers through window.mrdbridge: fireChangeEvent and fireReadyEvent with the MRAID
 * properties, fireErrorEvent(message, action) and nativeCallComplete(command).
 */
(function () {
	var properties = {
		state: 'loading',
		placementType: 'inline',
		viewable: false,
		supports: {},
		screenSize: { width: 0, height: 0 },
		maxSize: { width: 0, height: 0 },
		defaultPosition: { x: 0, y: 0, width: 0, height: 0 },
		currentPosition: { x: 0, y: 0, width: 0, height: 0 },
		size: { width: 0, height: 0 },
		expandProperties: { width: 0, height: 0, useCustomClose: false, isModal: true }
	};
	var resizeProperties = null;
	var listeners = {};

	function fire(event, args) {
		var list = listeners[event];
		if (!list) {
			return;
		}
		list = list.slice(0);
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(null, args);
			} catch (e) {
				if (window.console) {
					console.log('mraid listener error: ' + e);
				}
			}
		}
	}

	function copy(object) {
		var result = {};
		for (var key in object) {
			result[key] = object[key];
		}
		return result;
	}

	// The native side URL-decodes the whole URL and then decodes each query value again,
	// so values are encoded twice.
	function send(command, params) {
		var url = 'mraid://' + command;
		var query = [];
		for (var key in params) {
			if (params[key] !== undefined && params[key] !== null) {
				query.push(key + '=' + encodeURIComponent(encodeURIComponent(String(params[key]))));
			}
		}
		if (query.length > 0) {
			url += '?' + query.join('&');
		}
		sendUrl(url);
	}

	// A hidden iframe per command, so that commands sent one after the other all arrive.
	function sendUrl(url) {
		var frame = document.createElement('iframe');
		frame.style.display = 'none';
		frame.setAttribute('src', url);
		document.documentElement.appendChild(frame);
		setTimeout(function () {
			if (frame.parentNode) {
				frame.parentNode.removeChild(frame);
			}
		}, 0);
	}

	// Takes the properties the native side sends and fires the change events they make.
	function update(changes) {
		var oldState = properties.state;
		var oldViewable = properties.viewable;
		for (var key in changes) {
			var value = changes[key];
			if (key === 'viewable') {
				value = (value === true || value === 'true');
			}
			properties[key] = value;
		}
		if (properties.state !== oldState) {
			fire('stateChange', [properties.state]);
		}
		if (properties.viewable !== oldViewable) {
			fire('viewableChange', [properties.viewable]);
		}
		if (changes.size) {
			fire('sizeChange', [properties.size.width, properties.size.height]);
		}
	}

	window.mrdbridge = {
		nativeCallComplete: function (command) {
			// Commands are sent as they are called; nothing waits for their completion.
		},

		fireErrorEvent: function (message, action) {
			fire('error', [message, action]);
		},

		fireChangeEvent: function (changes) {
			update(changes);
		},

		fireReadyEvent: function (changes) {
			update(changes);
			fire('ready', []);
		}
	};

	var mraid = {
		getVersion: function () {
			return '2.0';
		},

		getState: function () {
			return properties.state;
		},

		getPlacementType: function () {
			return properties.placementType;
		},

		isViewable: function () {
			return properties.viewable;
		},

		addEventListener: function (event, listener) {
			if (!event || typeof listener !== 'function') {
				fire('error', ['Invalid event listener', 'addEventListener']);
				return;
			}
			(listeners[event] = listeners[event] || []).push(listener);
		},

		removeEventListener: function (event, listener) {
			var list = listeners[event];
			if (!list) {
				return;
			}
			if (!listener) {
				delete listeners[event];
				return;
			}
			for (var i = list.length - 1; i >= 0; i--) {
				if (list[i] === listener) {
					list.splice(i, 1);
				}
			}
		},

		open: function (url) {
			sendUrl('mraid://open?url=' + encodeURIComponent(url));
		},

		close: function () {
			send('close', {});
		},

		expand: function (url) {
			var params = copy(properties.expandProperties);
			params.url = url;
			send('expand', params);
		},

		resize: function () {
			if (resizeProperties === null) {
				fire('error', ['Resize properties are not set', 'resize']);
				return;
			}
			send('resize', resizeProperties);
		},

		setExpandProperties: function (expandProperties) {
			for (var key in expandProperties) {
				properties.expandProperties[key] = expandProperties[key];
			}
		},

		getExpandProperties: function () {
			return copy(properties.expandProperties);
		},

		setResizeProperties: function (resize) {
			resizeProperties = copy(resize);
		},

		setOrientationProperties: function (orientation) {
			send('setorientationproperties', {
				allowOrientationChange: orientation.allowOrientationChange !== false,
				forceOrientation: orientation.forceOrientation || 'none'
			});
		},

		useCustomClose: function (useCustomClose) {
			properties.expandProperties.useCustomClose = useCustomClose;
			send('usecustomclose', { useCustomClose: useCustomClose });
		},

		storePicture: function (uri) {
			send('storepicture', { uri: uri });
		},

		// The recurrence rule is sent as top-level keys, lists as comma-separated values.
		createCalendarEvent: function (event) {
			var params = {};
			for (var key in event) {
				if (key === 'recurrence' && event[key]) {
					for (var rule in event[key]) {
						params[rule] = event[key][rule];
					}
				} else {
					params[key] = event[key];
				}
			}
			send('createcalendarevent', params);
		},

		playVideo: function (uri) {
			send('playvideo', { uri: uri });
		},

		supports: function (feature) {
			return properties.supports[feature] === true;
		},

		getScreenSize: function () {
			return copy(properties.screenSize);
		},

		getMaxSize: function () {
			return copy(properties.maxSize);
		},

		getDefaultPosition: function () {
			return copy(properties.defaultPosition);
		},

		getCurrentPosition: function () {
			return copy(properties.currentPosition);
		}
	};

	window.mraid = mraid;
})();
