// Analytics script run by AnalyticsTracker in a hidden WebView. Events are kept and logged; there is no analytics server here.
// No licence server answers here either, so no key (window.jwplayer.key) is accepted: the edition is always "invalid".
var VRAnalytics = (function () {
    var events = [];
    function record(type, json, extra) {
        var event = {type: type, params: JSON.parse(json)};
        for (var k in extra) { event[k] = extra[k]; }
        events.push(event);
        console.log('VRAnalytics ' + JSON.stringify(event));
    }
    return {
        events: events,
        edition: function () { return 'invalid'; },
        sendEmbed: function (json) { record('embed', json, {}); },
        sendStart: function (json) { record('start', json, {}); },
        sendTime: function (json, position, duration) { record('time', json, {position: position, duration: duration}); }
    };
})();
