// Run by NativeAuthPlugin in the portal page after the browser's return; the plugin appends
// "(" + values + ");". values: {origin, client, code, state, verifier, endpoint, start}. Redeems
// the code at endpoint with a same-origin POST carrying the page's cookies, then opens
// origin + start; a failed redemption leaves the page as it is and says so in the console.
(function (werte) {
  fetch(werte.origin + werte.endpoint, {
    method: 'POST',
    credentials: 'same-origin',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({
      client: werte.client,
      code: werte.code,
      state: werte.state,
      verifier: werte.verifier
    })
  }).then(function (antwort) {
    if (!antwort.ok) {
      throw new Error('HTTP ' + antwort.status);
    }
    location.assign(werte.origin + werte.start);
  }).catch(function (fehler) {
    console.error('Anmeldung konnte nicht eingelöst werden: ' + fehler.message);
  });
})
