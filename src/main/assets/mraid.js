// The page side of MRAID: each mraid call is handed to the app's MraidBridge, which the app adds
// to the WebView under the name "MraidBridge". Objects are passed on as JSON text.
(function () {
  var bridge = window.MraidBridge;

  function text(value) {
    if (value === undefined || value === null) return "";
    return typeof value === "object" ? JSON.stringify(value) : String(value);
  }

  window.mraid = {
    close: function () { bridge.close(); },
    expand: function (url) { bridge.expand(text(url)); },
    open: function (url) { bridge.open(text(url)); },
    playVideo: function (url) { bridge.playVideo(text(url)); },
    resize: function (properties) { bridge.resize(text(properties)); },
    setOrientationProperties: function (properties) { bridge.setOrientationProperties(text(properties)); },
    useCustomClose: function (customClose) { bridge.useCustomClose(text(customClose)); }
  };
})();
