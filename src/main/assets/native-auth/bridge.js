// Runs at document start in portal pages; NativeAuthPlugin appends "(" + config + ");".
// config: {origin, client, scheme, suite}. Gives the page window.euNativeAuthApi with flush(),
// begin() and, when config.suite is true, suite(weiter); each posts {id, action, weiter} over
// euNativeAuth and resolves with the reply's value or rejects with its error.
(function (config) {
  var kanal = window.euNativeAuth;
  if (!kanal || location.origin !== config.origin) {
    return;
  }
  var offen = {};
  var naechste = 1;
  kanal.onmessage = function (event) {
    var antwort = JSON.parse(event.data);
    var wartend = offen[antwort.id];
    if (!wartend) {
      return;
    }
    delete offen[antwort.id];
    if ('error' in antwort) {
      wartend.reject(new Error(antwort.error));
    } else {
      wartend.resolve(antwort.value);
    }
  };
  function senden(action, weiter) {
    return new Promise(function (resolve, reject) {
      var id = String(naechste++);
      offen[id] = { resolve: resolve, reject: reject };
      kanal.postMessage(JSON.stringify({ id: id, action: action, weiter: weiter }));
    });
  }
  var api = {
    client: config.client,
    scheme: config.scheme,
    flush: function () { return senden('flush'); },
    begin: function () { return senden('begin'); }
  };
  if (config.suite) {
    api.suite = function (weiter) { return senden('suite', weiter); };
  }
  window.euNativeAuthApi = api;
})
