// The ICE servers of both sides of the live view (index.html, callee.html): a TURN server SERVER with its USER and
// PASSWORD beside the default STUN server, or with SERVER "disabled" the default server alone, with USER and
// PASSWORD when both are given.
var DEFAULT_SERVER = "stun:stun.l.google.com:19302";

function iceServers(server, user, password) {
  if (server && server !== "disabled") {
    if (!/^(stun|turns?):/.test(server)) server = "turn:" + server;
    return [{urls: DEFAULT_SERVER}, {urls: server, username: user, credential: password}];
  }
  if (user && password) return [{urls: DEFAULT_SERVER, username: user, credential: password}];
  return [{urls: DEFAULT_SERVER}];
}
