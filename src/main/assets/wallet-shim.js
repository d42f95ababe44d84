// Injected at document start into the wallet page: the page's side of WalletHost's protocol.
(function () {
  if (window.__bravanixWalletRequest) return;
  var bridge = window.bravanixWalletBridge;
  var hooked = null;
  function post(o) { try { bridge.postMessage(JSON.stringify(o)); } catch (e) {} }
  function log(m) { console.log('DEWEBDBG ' + m); }
  function provider() {
    if (window.okxwallet && window.okxwallet.request) return window.okxwallet;
    if (window.ethereum && window.ethereum.request) return window.ethereum;
    return null;
  }
  function hook(p) {
    if (hooked === p || !p.on) return;
    hooked = p;
    p.on('accountsChanged', function (a) { post({type: 'accounts', accounts: a}); });
    p.on('chainChanged', function (c) { post({type: 'chain', chainId: c}); });
  }
  window.__bravanixWalletPost = post;
  window.__bravanixWalletRequest = function (req) {
    var p = provider();
    if (!p) {
      log('未检测到 OKX 钱包，正在打开 OKX');
      post({type: 'open_url', url: 'okx://wallet/dapp/url?dappUrl=' + encodeURIComponent(location.href)});
      post({id: req.id, error: {code: 4900, message: '未检测到 OKX 钱包'}});
      return;
    }
    hook(p);
    log('请求 ' + req.method);
    p.request({method: req.method, params: req.params || []}).then(function (result) {
      log(req.method + ' 完成');
      post({id: req.id, result: result});
    }, function (e) {
      log(req.method + ' 失败');
      post({id: req.id, error: {code: (e && e.code) || 4000, message: (e && e.message) || String(e)}});
    });
  };
})();
