// The in-page account exchange: asks the account service, from the signed-in page, for the session as JSON and
// keeps the answer in window.__mewBoxAccountExchange for the app's poll. The app calls it with the attempt's id.
// state: "pending", then "received" (status, body, extension), "transport" (no answer) or "invalid" (cannot start).
(function (id) {
  var exchange = { id: id, state: 'pending' };
  window.__mewBoxAccountExchange = exchange;
  try {
    var sid = new URLSearchParams(location.search).get('sid');
    fetch('/pass/serviceLogin?_json=true' + (sid ? '&sid=' + encodeURIComponent(sid) : ''), { credentials: 'include', cache: 'no-store' })
      .then(function (response) {
        return response.text().then(function (body) {
          exchange.status = response.status;
          exchange.body = body;
          exchange.extension = response.headers.get('extension-pragma') || '';
          exchange.state = 'received';
        });
      })
      .catch(function () {
        exchange.state = 'transport';
      });
  } catch (e) {
    exchange.state = 'invalid';
  }
})
