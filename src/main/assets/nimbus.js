// Page side of the plugin bridge: window.__nimbus.plugins.<plugin>.<method>(...args) calls the
// plugin's interface _nimbus_<plugin> and answers with a promise, which the app settles through
// window.__nimbus.resolve(callbackId, result, error).
(function () {
  if (window.__nimbus) return;
  var callbacks = {};
  var lastId = 0;

  function invoke(pluginName, method, args) {
    var plugin = window['_nimbus_' + pluginName];
    if (!plugin) return Promise.reject(new Error('No plugin ' + pluginName));
    var id = 'nimbus' + (++lastId);
    return new Promise(function (resolve, reject) {
      callbacks[id] = { resolve: resolve, reject: reject };
      plugin.invoke(method, JSON.stringify(args), id);
    });
  }

  function methods(pluginName) {
    return new Proxy({}, {
      get: function (target, method) {
        return function () {
          return invoke(pluginName, method, Array.prototype.slice.call(arguments));
        };
      }
    });
  }

  window.__nimbus = {
    plugins: new Proxy({}, {
      get: function (target, pluginName) {
        return methods(pluginName);
      }
    }),
    resolve: function (callbackId, result, error) {
      var callback = callbacks[callbackId];
      if (!callback) return;
      delete callbacks[callbackId];
      if (error !== null && error !== undefined) callback.reject(error);
      else callback.resolve(result);
    }
  };
})();
