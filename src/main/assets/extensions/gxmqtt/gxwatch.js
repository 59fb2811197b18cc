// gxmqtt's content script, on the GX GUI and the VRM console: counts the page's WebSocket
// messages (the broker traffic) and every few seconds navigates to gxwatch://, which the app's
// NavigationDelegate records in MqttWatch and denies:
//   observed  1 once a message was seen, else 0
//   since     ms since the last message, or -1
//   sockets   open sockets
//   visible   1 while the document is visible
// The counting runs in the page's own context, where the page makes its sockets.
(function () {
  function watch() {
    var PageWebSocket = window.WebSocket;
    var lastMessageAt = 0;
    var open = 0;
    function WatchedWebSocket(url, protocols) {
      var ws = protocols === undefined ? new PageWebSocket(url) : new PageWebSocket(url, protocols);
      var counted = false;
      ws.addEventListener("open", function () { counted = true; open++; });
      ws.addEventListener("close", function () { if (counted) { counted = false; open--; } });
      ws.addEventListener("message", function () { lastMessageAt = Date.now(); });
      return ws;
    }
    WatchedWebSocket.prototype = PageWebSocket.prototype;
    ["CONNECTING", "OPEN", "CLOSING", "CLOSED"].forEach(function (k) { WatchedWebSocket[k] = PageWebSocket[k]; });
    window.WebSocket = WatchedWebSocket;
    setInterval(function () {
      location.href = "gxwatch://?observed=" + (lastMessageAt ? 1 : 0) +
        "&since=" + (lastMessageAt ? Date.now() - lastMessageAt : -1) +
        "&sockets=" + open +
        "&visible=" + (document.visibilityState === "visible" ? 1 : 0);
    }, 5000);
  }
  var script = document.createElement("script");
  script.textContent = "(" + watch + ")();";
  (document.head || document.documentElement).appendChild(script);
  script.remove();
})();
