// Wraps the app's _NativeBridge so that invokeNative answers with a promise; the app settles it
// later through _NativeBridge.resolve(id) or _NativeBridge.reject(id, {message}).
(function () {
  var native = window._NativeBridge;
  if (!native || native.isWrapper) return;
  var pending = {};

  function settle(id, outcome, value) {
    var callbacks = pending[id];
    if (!callbacks) return;
    delete pending[id];
    callbacks[outcome](value);
  }

  window._NativeBridge = {
    isWrapper: true,
    invokeNative: function (actionName, actionData) {
      var data = typeof actionData === 'string' ? actionData : JSON.stringify(actionData || {});
      var id = native.invokeNative(actionName, data).id();
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
      });
    },
    resolve: function (id, value) {
      settle(id, 'resolve', value);
    },
    reject: function (id, error) {
      settle(id, 'reject', new Error(error && error.message !== undefined ? error.message : String(error)));
    }
  };
})();
