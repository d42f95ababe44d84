// Injected at document start into a site window: window.ethereum posts each request to the app
// through bravanixSiteBridge and settles on the reply with the same id.
(function () {
  var bridge = window.bravanixSiteBridge;
  if (!bridge || window.__bravanixProvider) return;
  var seq = 0, waiting = {};
  bridge.onmessage = function (e) {
    var d;
    try { d = JSON.parse(e.data); } catch (x) { return; }
    var w = waiting[d.id];
    if (!w) return;
    delete waiting[d.id];
    if (d.error) {
      var err = new Error(d.error.message);
      err.code = d.error.code;
      w.reject(err);
    } else {
      w.resolve(d.result);
    }
  };
  var provider = {
    isBravaNix: true,
    request: function (args) {
      return new Promise(function (resolve, reject) {
        var id = 'r' + (++seq);
        waiting[id] = {resolve: resolve, reject: reject};
        bridge.postMessage(JSON.stringify({id: id, method: args && args.method, params: (args && args.params) || []}));
      });
    },
    on: function () { return provider; },
    removeListener: function () { return provider; }
  };
  window.__bravanixProvider = provider;
  window.ethereum = provider;
})();
