/*
 * Client-API für AppContent-Seiten der lokalen Simulation. /content/APP/SESSION/... bindet dieses Skript
 * nach window.__knuddelsContent = {appId, sessionId, wsPort} ein.
 *
 *   Client.sendEvent(type, data)          Event an den Server (App.onEventReceived); Promise
 *   Client.addEventListener(type, fn)     Server-Events empfangen, fn({type, data}); type '*' = alle
 *   Client.removeEventListener(type, fn)
 *   Client.sendAppRequest(requestId, data) App.onAppRequestReceived; Promise mit dessen Ergebnis
 *   Client.close()                        AppContent schließen
 *   Client.isDirectConnected()            true, solange die DirectConnection (WebSocket) offen ist
 *   Client.onError = function (message)   abgelehnte Events (Größe, Typ) auf beiden Wegen
 *
 * Server-Events kommen über /events (Polling) oder, wenn die App DirectConnection hat, über
 * ws://127.0.0.1:wsPort/ws; fällt die Verbindung weg, wird alle 3 Sekunden neu verbunden.
 */
(function () {
  'use strict';
  var info = window.__knuddelsContent || {};
  var base = '/api/apps/' + encodeURIComponent(info.appId) + '/';
  var session = encodeURIComponent(info.sessionId);
  var listeners = {};
  var after = 0, socket = null, closed = false;

  function call(method, action, body) {
    return fetch(base + action, { method: method, headers: { 'Content-Type': 'application/json' }, body: body === undefined ? undefined : JSON.stringify(body) })
      .then(function (response) {
        return response.json().then(function (json) {
          if (!response.ok) throw new Error(json.error || ('HTTP ' + response.status));
          return json;
        });
      });
  }

  function failed(message) {
    console.error('Knuddels-Client: ' + message);
    if (typeof Client.onError === 'function') Client.onError(message);
  }

  function dispatch(event) {
    (listeners[event.type] || []).concat(listeners['*'] || []).forEach(function (listener) {
      try { listener(event); } catch (error) { console.error(error); }
    });
  }

  function poll() {
    if (closed) return;
    call('GET', 'events?session=' + session + '&after=' + after).then(function (events) {
      events.forEach(function (event) {
        after = Math.max(after, event.seq);
        dispatch({ type: event.type, data: event.data });
      });
    }).catch(function () { }).then(function () { setTimeout(poll, 700); });
  }

  function connect() {
    if (closed || !info.wsPort || socket) return;
    var ws = new WebSocket('ws://' + location.hostname + ':' + info.wsPort + '/ws?app=' + encodeURIComponent(info.appId) + '&session=' + session);
    ws.onopen = function () { socket = ws; };
    ws.onmessage = function (message) {
      var frame = JSON.parse(message.data);
      if (frame.error !== undefined) failed(frame.error);
      else dispatch({ type: frame.type, data: frame.data });
    };
    ws.onclose = function (event) {
      if (socket === ws) socket = null;
      if (/nicht geöffnet/.test(event.reason)) closed = true;
      setTimeout(connect, 3000);
    };
  }

  var Client = window.Client = {
    appId: info.appId,
    sessionId: info.sessionId,
    onError: null,
    sendEvent: function (type, data) {
      if (socket && socket.readyState === WebSocket.OPEN) {
        socket.send(JSON.stringify({ type: type, data: data === undefined ? null : data }));
        return Promise.resolve();
      }
      return call('POST', 'events', { sessionId: info.sessionId, type: type, data: data === undefined ? null : data })
        .then(function () { }, function (error) { failed(error.message); throw error; });
    },
    addEventListener: function (type, listener) {
      (listeners[type] = listeners[type] || []).push(listener);
    },
    removeEventListener: function (type, listener) {
      listeners[type] = (listeners[type] || []).filter(function (other) { return listener !== undefined && other !== listener; });
    },
    sendAppRequest: function (requestId, data) {
      return call('POST', 'app-request', { sessionId: info.sessionId, requestId: requestId, data: data === undefined ? null : data });
    },
    close: function () {
      closed = true;
      if (socket) socket.close();
      return call('POST', 'close-content', { sessionId: info.sessionId });
    },
    isDirectConnected: function () { return socket !== null; }
  };

  poll();
  connect();
})();
