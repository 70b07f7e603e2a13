// Knuddels server API for local apps, part 2, on top of part 1 (server-shim.js) and __host (ScriptApi): AppContent
// and its sessions, Knuddel accounts and transfers, app access and instances, external server access, webhooks,
// dice, global apps, and the API conformance check against the catalogue /api/knuddels-api.tsv.
(function (global) {
    var shim = global.__localShim, host = shim.host, text = shim.text, parse = shim.parse, cents = shim.cents;
    var KnuddelAmount = shim.KnuddelAmount, User = shim.User, BotUser = shim.BotUser, KnuddelsServer = global.KnuddelsServer;
    delete global.__localShim;

    function callback(params, name) {
        var fn = params && params[name];
        if (typeof fn === 'function') fn.apply(null, Array.prototype.slice.call(arguments, 2));
    }

    function HTMLFile(assetPath, pageData) {
        this._assetPath = String(assetPath);
        this._pageData = pageData === undefined ? {} : pageData;
    }
    HTMLFile.prototype.getAssetPath = function () { return this._assetPath; };
    HTMLFile.prototype.getPageData = function () { return this._pageData; };

    // mode is the AppViewMode: Overlay, Popup, Headerbar or GlobalApp.
    function AppContent(htmlFile, mode, width, height) {
        this._htmlFile = htmlFile instanceof HTMLFile ? htmlFile : new HTMLFile(htmlFile);
        this._mode = mode;
        this._width = Number(width);
        this._height = Number(height);
        this._closeListeners = [];
    }
    AppContent.overlayContent = function (htmlFile, width, height) { return new AppContent(htmlFile, 'Overlay', width, height); };
    AppContent.popupContent = function (htmlFile, width, height) { return new AppContent(htmlFile, 'Popup', width, height); };
    AppContent.headerbarContent = function (htmlFile, height) { return new AppContent(htmlFile, 'Headerbar', 0, height); };
    // Sessions opened by this scope, so that a session knows its AppContent.
    var contentOf = {};
    AppContent.prototype = {
        getHTMLFile: function () { return this._htmlFile; },
        getAppViewMode: function () { return this._mode; },
        getWidth: function () { return this._width; },
        getHeight: function () { return this._height; },
        getSessions: function () {
            var self = this;
            return openSessions().filter(function (session) { return contentOf[session._id] === self; });
        },
        sendEvent: function (type, data) { this.getSessions().forEach(function (session) { session.sendEvent(type, data); }); },
        // listener(user, session) runs when the user closes a session of this content.
        addCloseListener: function (listener) { this._closeListeners.push(listener); }
    };

    function AppContentSession(id) { this._id = String(id); }
    AppContentSession.prototype = {
        _json: function () {
            var json = parse(host.sessionJson(this._id));
            if (!json) throw new Error('Unbekannte AppContent-Session ' + this._id);
            return json;
        },
        getUser: function () { return new User(this._json().userId); },
        getAppContent: function () { return contentOf[this._id] || null; },
        getAppViewMode: function () { return this._json().mode; },
        sendEvent: function (type, data) { host.sendClientEvent(this._id, String(type), JSON.stringify(data === undefined ? null : data)); },
        resize: function (width, height) { host.resizeContent(this._id, Number(width), Number(height)); },
        remove: function () { host.closeContent(this._id); }
    };
    function openSessions() {
        return parse(host.sessionsJson()).filter(function (session) { return session.open; })
            .map(function (session) { return new AppContentSession(session.id); });
    }
    function open(uid, content) {
        if (!(content instanceof AppContent)) throw new TypeError('sendAppContent erwartet ein AppContent.');
        var file = content._htmlFile;
        var id = String(host.openContent(uid, file._assetPath, content._mode, content._width, content._height, JSON.stringify(file._pageData), false));
        contentOf[id] = content;
        return new AppContentSession(id);
    }
    User.prototype.sendAppContent = function (content) { return open(this._id, content); };
    User.prototype.getAppContentSessions = function () {
        var uid = this._id;
        return openSessions().filter(function (session) { return session._json().userId === uid; });
    };

    function KnuddelAccount(uid) { this._uid = uid; }
    KnuddelAccount.prototype = {
        getUser: function () { return new User(this._uid); },
        getKnuddelAmount: function () { return KnuddelAmount.fromCents(host.userKnuddelCents(this._uid)); },
        // What the user may still give the app today: balance and daily limit.
        getMaxKnuddelToApp: function () { return KnuddelAmount.fromCents(host.userMaxKnuddelToAppCents(this._uid)); },
        getTotalKnuddelAmountUserToApp: function () { return KnuddelAmount.fromCents(host.userTotalToAppCents(this._uid)); },
        getTotalKnuddelAmountAppToUser: function () { return KnuddelAmount.fromCents(host.userTotalFromAppCents(this._uid)); },
        hasEnough: function (amount) { return Number(host.userMaxKnuddelToAppCents(this._uid)) >= cents(amount); },
        // Moves the amount from the user to the app's bot; params.onSuccess() or params.onError(message).
        use: function (amount, displayReasonText, params) {
            if (host.commitUserKnuddelToBot(this._uid, cents(amount))) callback(params, 'onSuccess');
            else callback(params, 'onError', 'Der User hat nicht genug Knuddel für die App frei.');
        }
    };
    User.prototype.getKnuddelAccount = function () { return new KnuddelAccount(this._id); };
    BotUser.prototype.transferKnuddel = function (receiver, amount, params) {
        if (host.commitBotKnuddelToUser(shim.userId(receiver), cents(amount))) callback(params, 'onSuccess');
        else callback(params, 'onError', 'Der Bot hat nicht genug Knuddel.');
    };

    function AppInfo(instance) { this._instance = instance; }
    AppInfo.prototype = {
        getAppId: function () { return String(host.appId()); },
        getAppName: function () { return String(host.appName()); },
        getAppVersion: function () { return String(host.appVersion()); },
        getAppUid: function () { return this._instance._entry().appUid; },
        getRootAppUid: function () { return Number(host.rootAppUid()); }
    };
    // index 0 is the root channel, 1-9 its copy channels.
    function AppInstance(index) { this._index = Number(index); }
    AppInstance.prototype = {
        _entry: function () {
            var index = this._index, found = parse(host.instancesJson()).filter(function (entry) { return entry.index === index; })[0];
            if (!found) throw new Error('App-Instanz ' + index + ' läuft nicht.');
            return found;
        },
        _own: function () { return this._index === Number(host.channelIndex()); },
        getAppInfo: function () { return new AppInfo(this); },
        getChannelName: function () { return this._entry().name; },
        getStartDate: function () { return new Date(this._entry().startedAt); },
        isRootInstance: function () { return this._index === 0; },
        getRootInstance: function () { return new AppInstance(0); },
        getAllInstances: function (includeSelf) {
            var self = this;
            return parse(host.instancesJson()).map(function (entry) { return new AppInstance(entry.index); })
                .filter(function (instance) { return includeSelf || instance._index !== self._index; });
        },
        sendAppEvent: function (type, data) {
            var json = JSON.stringify(data === undefined ? null : data);
            if (this._own()) host.selfAppEvent(String(type), json);
            else host.sendInstanceAppEvent(this._index, String(type), json);
        },
        updateApp: function (message) {
            if (this._own()) host.requestRestart(host.appName(), text(message));
            else if (this._index === 0) host.restartRootApp(text(message));
            else throw new Error('Nur die eigene oder die Root-Instanz kann neu gestartet werden.');
        },
        stopApp: function (message) {
            if (this._own()) host.requestStop(host.appName(), text(message));
            else if (this._index === 0) host.stopRootApp(text(message));
            else throw new Error('Nur die eigene oder die Root-Instanz kann gestoppt werden.');
        }
    };
    KnuddelsServer.getAppAccess = function () {
        return { getOwnInstance: function () { return new AppInstance(host.channelIndex()); } };
    };
    global.__localMakeAppInstance = function (index) { return new AppInstance(index); };

    // getURL/postURL run asynchronously; params: data, headers, ignoreResult, onSuccess(body, response), onFailure(body, response).
    var pending = {}, nextCallback = 1;
    function ExternalServerResponse(result) { this._result = result; }
    ExternalServerResponse.prototype = {
        getResponseCode: function () { return this._result.code; },
        getHeaderFields: function () { return this._result.headers; },
        getURL: function () { return this._result.url; }
    };
    function call(method, url, params) {
        var id = String(nextCallback++);
        pending[id] = params || {};
        host.externalHttpCallAsync(String(url), method, JSON.stringify(pending[id].data || {}), JSON.stringify(pending[id].headers || {}), !!pending[id].ignoreResult, id);
    }
    var externalServerAccess = {
        canAccessURL: function (url) { return host.canExternalAccess(String(url)); },
        getURL: function (url, params) { call('GET', url, params); },
        postURL: function (url, params) { call('POST', url, params); }
    };
    KnuddelsServer.getExternalServerAccess = function () { return externalServerAccess; };
    global.__localExternalHttpComplete = function (id, resultJson) {
        var params = pending[String(id)], result = parse(resultJson);
        delete pending[String(id)];
        if (params) callback(params, result.ok ? 'onSuccess' : 'onFailure', result.body, new ExternalServerResponse(result));
    };

    // Requests to /webhook/APPID/... reach App.onWebHook(request); its answer is {status, headers, body} or a text.
    KnuddelsServer.getWebHookBaseUrl = function () { return String(host.webHookBaseUrl()); };
    function webHookRequest(method, path, query, headersJson, body, mimeType, remoteHost, hostName, protocol) {
        return { method: text(method), path: text(path), query: text(query) || '', headers: parse(headersJson) || {}, body: text(body) || '',
            mimeType: text(mimeType) || '', remoteHost: text(remoteHost), host: text(hostName), protocol: text(protocol) };
    }
    global.__localInvokeWebHook = function (method, path, query, headersJson, body, mimeType, remoteHost, hostName, protocol) {
        var hook = global.App && global.App.onWebHook;
        if (typeof hook !== 'function') return JSON.stringify({ found: false, status: 404, headers: { 'Content-Type': 'text/plain; charset=utf-8' }, body: 'Kein Webhook-Handler (App.onWebHook) vorhanden.' });
        var request = webHookRequest(method, path, query, headersJson, body, mimeType, remoteHost, hostName, protocol), answer;
        try {
            answer = hook.call(global.App, request);
        } catch (error) {
            host.log('error', 'App.onWebHook: ' + (error && error.message ? error.message : error));
            return JSON.stringify({ found: true, status: 500, headers: { 'Content-Type': 'text/plain; charset=utf-8' }, body: 'Fehler im Webhook-Handler.' });
        }
        if (answer === undefined || answer === null || typeof answer !== 'object') answer = { body: answer === undefined || answer === null ? '' : String(answer) };
        var headers = answer.headers || {}, content = answer.body === undefined || answer.body === null ? '' : answer.body;
        if (typeof content !== 'string') {
            content = JSON.stringify(content);
            if (!answer.headers) headers = { 'Content-Type': 'application/json; charset=utf-8' };
        } else if (!answer.headers) headers = { 'Content-Type': 'text/plain; charset=utf-8' };
        return JSON.stringify({ found: true, status: answer.status || 200, headers: headers, body: content });
    };

    // Dice: "/dice 2W6+1W20" (W or D); without a configuration one six-sided die is rolled.
    function DiceConfiguration(entries) { this._entries = entries; }
    DiceConfiguration.prototype.toString = function () {
        return this._entries.map(function (entry) { return entry.count + 'W' + entry.sides; }).join('+');
    };
    var DiceConfigurationFactory = {
        fromString: function (value) {
            var spec = String(value).trim().replace(/^\/(diceo|dice|d)\b/i, '').replace(/\s+/g, '') || '1W6';
            var entries = spec.split('+').map(function (part) {
                var match = /^(\d*)[WwDd](\d+)$/.exec(part), count = match && (match[1] === '' ? 1 : Number(match[1])), sides = match && Number(match[2]);
                if (!match || count < 1 || count > 100 || sides < 2 || sides > 1000) throw new Error('Ungültige Würfelkonfiguration: ' + value);
                return { count: count, sides: sides };
            });
            return new DiceConfiguration(entries);
        }
    };
    function DiceResult(user, configuration) {
        var values = [];
        configuration._entries.forEach(function (entry) {
            for (var i = 0; i < entry.count; i++) values.push(1 + Math.floor(Math.random() * entry.sides));
        });
        this._user = user;
        this._configuration = configuration;
        this._values = values;
    }
    DiceResult.prototype = {
        getUser: function () { return this._user; },
        getDiceConfiguration: function () { return this._configuration; },
        getValues: function () { return this._values.slice(); },
        totalSum: function () { return this._values.reduce(function (sum, value) { return sum + value; }, 0); },
        toString: function () { return this._user.getNick() + ' würfelt ' + this._configuration + ': ' + this._values.join(', ') + ' = ' + this.totalSum(); }
    };
    global.__localTriggerDice = function (user, configuration) { return new DiceResult(user, configuration); };

    // Global apps are declared as App.globalApps = {id: {title, htmlFile, width, height}} and open in GlobalApp mode.
    function globalApps() {
        var apps = global.App && global.App.globalApps;
        return apps && typeof apps === 'object' ? apps : {};
    }
    global.__localGlobalAppsJson = function () {
        var apps = globalApps();
        return JSON.stringify(Object.keys(apps).map(function (id) {
            var app = apps[id] || {}, file = app.htmlFile instanceof HTMLFile ? app.htmlFile.getAssetPath() : String(app.htmlFile || 'index.html');
            return { id: id, title: String(app.title || id), htmlFile: file, width: Number(app.width) || 400, height: Number(app.height) || 300 };
        }));
    };
    global.__localOpenGlobalApp = function (id, uid) {
        var app = globalApps()[String(id)];
        if (!app) return null;
        return open(Number(uid), new AppContent(app.htmlFile || 'index.html', 'GlobalApp', Number(app.width) || 400, Number(app.height) || 300))._id;
    };

    global.__makeSession = function (id) { return new AppContentSession(id); };
    // Runs the close listeners of the session's AppContent, then closes it; false for an unknown session.
    global.__localCloseSession = function (id) {
        var json = parse(host.sessionJson(String(id)));
        if (!json) return false;
        var content = contentOf[String(id)], session = new AppContentSession(id);
        if (content) content._closeListeners.forEach(function (listener) { listener(new User(json.userId), session); });
        host.closeContent(String(id));
        return true;
    };

    // The catalogue is read now, while the Java packages still exist (the host removes them before app code).
    var stream = host.getClass().getResourceAsStream('/api/knuddels-api.tsv');
    var catalogue = stream === null ? '' : String(new java.lang.String(stream.readAllBytes(), 'UTF-8'));
    var types = {
        KnuddelsServer: KnuddelsServer, KnuddelAmount: KnuddelAmount, User: User, BotUser: BotUser, Channel: shim.Channel, Message: shim.Message,
        Logger: shim.Logger, AppPersistence: shim.AppPersistence, UserPersistence: shim.UserPersistence, KnuddelAccount: KnuddelAccount,
        AppContent: AppContent, HTMLFile: HTMLFile, AppContentSession: AppContentSession, AppAccess: KnuddelsServer.getAppAccess(),
        AppInstance: AppInstance, AppInfo: AppInfo, ExternalServerAccess: externalServerAccess, ExternalServerResponse: ExternalServerResponse,
        DiceConfigurationFactory: DiceConfigurationFactory, DiceResult: DiceResult,
        WebHookRequest: webHookRequest('GET', '', '', '{}', '', '', '', '', 'http')
    };
    function has(owner, name) { return owner !== undefined && (name in owner || (typeof owner === 'function' && name in owner.prototype)); }
    // Rows Owner<TAB>name<TAB>args<TAB>constant; App rows are the app's own hooks and not part of the running API.
    global.__localApiConformanceReport = function () {
        var checked = 0, missing = [], version = ['', '', ''];
        catalogue.split('\n').forEach(function (line) {
            var row = line.replace(/\r$/, '').split('\t');
            if (row[0] === '@version') version = row;
            else if (row[0] === '@root' && row[1] !== 'App') { checked++; if (!(row[1] in global)) missing.push(row[1]); }
            else if (row.length >= 4 && row[0].charAt(0) !== '@' && row[0] !== 'App') { checked++; if (!has(types[row[0]], row[1])) missing.push(row[0] + '.' + row[1]); }
        });
        return JSON.stringify({ ok: checked > 0 && missing.length === 0, checked: checked, missing: missing, apiVersion: version[1], localVersion: version[2] });
    };

    global.HTMLFile = HTMLFile;
    global.AppContent = AppContent;
    global.DiceConfigurationFactory = DiceConfigurationFactory;
})(this);
