// Setup page of the player's local web server. Every form posts a plain JSON or number body
// (never form-urlencoded: the server reads the raw body).
function request(method, path, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, path, true);
    xhr.setRequestHeader('Content-Type', 'application/json');
    xhr.onreadystatechange = function () {
        if (xhr.readyState === 4) {
            done(xhr.status, xhr.responseText);
        }
    };
    xhr.send(body === undefined ? null : body);
}

function value(id) {
    return document.getElementById(id).value;
}

function show(id, status, text) {
    document.getElementById(id).textContent = status === 200 ? 'Sent: ' + text : 'Error ' + status;
}

function networkSetting(prefix) {
    var setting = {isStatic: document.getElementById(prefix + '-static').checked};
    if (setting.isStatic) {
        setting.ip = value(prefix + '-ip');
        setting.networkPrefixLength = parseInt(value(prefix + '-prefix'), 10) || 24;
        setting.gateway = value(prefix + '-gateway');
        setting.dns1 = value(prefix + '-dns1');
        setting.dns2 = value(prefix + '-dns2');
    }
    return setting;
}

var networks = [];

function loadWifiNetworks() {
    request('GET', '/getWifiNetworks', undefined, function (status, text) {
        var select = document.getElementById('wifi-ssid');
        select.innerHTML = '';
        networks = status === 200 ? JSON.parse(text) : [];
        networks.forEach(function (network, index) {
            var option = document.createElement('option');
            option.value = index;
            option.textContent = network.ssid + ' (' + network.signalStrengthInPercent + '%)';
            select.appendChild(option);
        });
    });
}

function sendWifi() {
    var network = networks[value('wifi-ssid')] || {};
    var setting = networkSetting('wifi');
    setting.ssid = value('wifi-other') || network.ssid;
    setting.security = network.security || 0;
    setting.password = value('wifi-password');
    request('POST', '/setWifiNetwork', JSON.stringify(setting), function (status, text) {
        show('wifi-result', status, text);
    });
    return false;
}

function sendEthernet() {
    var setting = networkSetting('eth');
    setting.proxy = value('eth-proxy');
    setting.proxyPort = parseInt(value('eth-proxy-port'), 10) || 0;
    request('POST', '/setEthernetConfiguration', JSON.stringify(setting), function (status, text) {
        show('eth-result', status, text);
    });
    return false;
}

function sendRotation() {
    request('POST', '/setRotation', value('rotation'), function (status, text) {
        show('rotation-result', status, text);
    });
    return false;
}

function sendScreenScale() {
    request('POST', '/setScreenScale', value('scale'), function (status, text) {
        show('scale-result', status, text);
    });
    return false;
}

window.onload = function () {
    loadWifiNetworks();
    request('GET', '/getScreenScale', undefined, function (status, text) {
        if (status === 200 && parseInt(text, 10) > 0) {
            document.getElementById('scale').value = parseInt(text, 10);
        } else {
            document.getElementById('scale-form').style.display = 'none';
        }
    });
};
