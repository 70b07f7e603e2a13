// Knuddels server API for local apps, part 1, on top of __host (ScriptApi): KnuddelsServer, Channel, User,
// bot user, messages, AppPersistence/UserPersistence, KnuddelAmount, logger, timers and require, plus the global
// helpers LocalAppInstance calls for users, messages, timers and chat commands. Part 2 is api-complete.js.
(function (global) {
    var host = global.__host;

    function text(value) { return value === null || value === undefined ? null : String(value); }
    function parse(json) { return json === null || json === undefined ? null : JSON.parse(String(json)); }
    function userId(user) { return typeof user === 'object' && user !== null ? user.getUserId() : Number(user); }

    function KnuddelAmount(knuddel) { this._cents = Math.round(Number(knuddel) * 100); }
    KnuddelAmount.fromKnuddel = function (knuddel) { return new KnuddelAmount(knuddel); };
    KnuddelAmount.fromCents = function (cents) { var amount = new KnuddelAmount(0); amount._cents = Math.round(Number(cents)); return amount; };
    KnuddelAmount.prototype.asNumber = function () { return this._cents / 100; };
    KnuddelAmount.prototype.getKnuddelCents = function () { return this._cents; };
    KnuddelAmount.prototype.toString = function () { return this.asNumber() + ' Knuddel'; };
    function cents(amount) {
        var value = amount instanceof KnuddelAmount ? amount._cents : Math.round(Number(amount) * 100);
        if (!(value > 0)) throw new Error('Der Knuddel-Betrag muss größer als 0 sein.');
        return value;
    }

    function Logger() { }
    ['debug', 'info', 'warn', 'error', 'fatal'].forEach(function (level) {
        Logger.prototype[level] = function () {
            host.log(level === 'fatal' ? 'error' : level, Array.prototype.map.call(arguments, String).join(' '));
        };
    });
    var logger = new Logger();

    // User id 0 is the app-wide bucket of PersistenceStore.
    function Persistence(uid) { this._uid = uid; }
    var buckets = { String: 'strings', Number: 'numbers', Object: 'objects' };
    Persistence.prototype = {
        getString: function (key, defaultValue) { return text(host.persistenceGetString(this._uid, String(key), text(defaultValue))); },
        setString: function (key, value) { host.persistenceSetString(this._uid, String(key), String(value)); },
        getNumber: function (key, defaultValue) { return Number(host.persistenceGetNumber(this._uid, String(key), defaultValue === undefined ? 0 : Number(defaultValue))); },
        setNumber: function (key, value) { host.persistenceSetNumber(this._uid, String(key), Number(value)); },
        addNumber: function (key, delta) { return Number(host.persistenceAddNumber(this._uid, String(key), Number(delta))); },
        getObject: function (key, defaultValue) {
            var json = host.persistenceGetObject(this._uid, String(key), null);
            return json === null ? (defaultValue === undefined ? null : defaultValue) : parse(json);
        },
        setObject: function (key, value) { host.persistenceSetObject(this._uid, String(key), JSON.stringify(value === undefined ? null : value)); }
    };
    Object.keys(buckets).forEach(function (type) {
        Persistence.prototype['has' + type] = function (key) { return host.persistenceHas(this._uid, buckets[type], String(key)); };
        Persistence.prototype['delete' + type] = function (key) { host.persistenceDelete(this._uid, buckets[type], String(key)); };
        // The filter is an SQL LIKE pattern (% and _); without one every key is listed.
        Persistence.prototype['get' + type + 'Keys'] = function (filter) { return parse(host.persistenceKeys(this._uid, buckets[type], text(filter))); };
    });
    function AppPersistence() { this._uid = 0; }
    AppPersistence.prototype = Object.create(Persistence.prototype);
    function UserPersistence(uid) { this._uid = uid; }
    UserPersistence.prototype = Object.create(Persistence.prototype);
    UserPersistence.prototype.deleteAll = function () {
        var self = this;
        Object.keys(buckets).forEach(function (type) {
            self['get' + type + 'Keys']().forEach(function (key) { self['delete' + type](key); });
        });
    };

    function User(id) { this._id = Number(id); }
    User.prototype = {
        _json: function () {
            var json = parse(host.userJsonById(this._id));
            if (!json) throw new Error('Unbekannter User #' + this._id);
            return json;
        },
        getUserId: function () { return this._id; },
        getNick: function () { return this._json().nick; },
        getAge: function () { return this._json().age; },
        getGender: function () { return this._json().gender; },
        getGenderDetailed: function () { return this._json().genderDetailed; },
        getAuthenticityClassification: function () { return this._json().authenticity; },
        getUserStatus: function () { return this._json().status; },
        getUserType: function () { return this._json().type; },
        getClientType: function () { return this._json().clientType; },
        getChannelTalkPermission: function () { return this._json().channelTalkPermission; },
        getReadme: function () { return this._json().readme; },
        getOnlineMinutes: function () { return this._json().onlineMinutes; },
        getRegDate: function () { return new Date(this._json().created); },
        getLastOnlineTime: function () { return new Date(this._json().lastOnline); },
        getTeams: function () { return this._json().teams; },
        isInTeam: function (team) { return this._json().teams.indexOf(String(team)) >= 0; },
        isChannelModerator: function () { return this._json().channelModerator; },
        isChannelOwner: function () { return this._json().channelOwner; },
        isEventModerator: function () { return this._json().eventModerator; },
        isAppDeveloper: function () { return this._json().appDeveloper; },
        isAppManager: function () { return this._json().appManager; },
        isAway: function () { return this._json().away; },
        isLocked: function () { return this._json().locked; },
        isMuted: function () { return this._json().muted; },
        isColorMuted: function () { return this._json().colorMuted; },
        isStreamingVideo: function () { return this._json().streamingVideo; },
        isLikingChannel: function () { return this._json().likingChannel; },
        isAgeVerified: function () { return this._json().ageVerified; },
        hasProfilePhoto: function () { return this._json().profilePhoto !== ''; },
        getProfilePhoto: function () { return this._json().profilePhoto; },
        isProfilePhotoVerified: function () { return this._json().profilePhotoVerified; },
        isOnline: function () { return host.userIsOnline(this._id); },
        isOnlineInChannel: function () { return host.userIsInChannel(this._id); },
        getKnuddelAmount: function () { return KnuddelAmount.fromCents(host.userKnuddelCents(this._id)); },
        getPersistence: function () { return new UserPersistence(this._id); },
        sendPrivateMessage: function (message) { host.userSendPrivate(this._id, String(message)); },
        addNicklistIcon: function (imagePath, imageWidth) { host.addNicklistIcon(this._id, String(imagePath), imageWidth === undefined ? 16 : Number(imageWidth)); },
        removeNicklistIcon: function (imagePath) { host.removeNicklistIcon(this._id, text(imagePath)); },
        equals: function (other) { return other instanceof User && other._id === this._id; }
    };

    function inChannelUsers() {
        return parse(host.usersJson()).filter(function (user) { return user.online && user.inChannel; })
            .map(function (user) { return new User(user.id); });
    }

    function BotUser() { }
    BotUser.prototype = {
        getNick: function () { return String(host.botNick()); },
        sendPublicMessage: function (message) { host.botSendPublic(String(message)); },
        // Without receivers the message goes to every user in the channel.
        sendPrivateMessage: function (message, receivers) {
            var list = receivers === undefined || receivers === null ? inChannelUsers() : [].concat(receivers);
            list.forEach(function (user) { host.botSendPrivate(userId(user), String(message)); });
        },
        getKnuddelAmount: function () { return KnuddelAmount.fromCents(host.botKnuddelCents()); }
    };
    var bot = new BotUser();

    function Channel() { }
    Channel.prototype = {
        getChannelName: function () { return String(host.channelName()); },
        getRootChannelName: function () { return String(host.rootChannelName()); },
        getOnlineUsers: function () { return inChannelUsers(); }
    };
    var channel = new Channel();

    // kind is public, private, action or event; LocalAppInstance sets __functionName on event messages.
    function Message(kind, uid, message) {
        this._kind = String(kind);
        this._author = new User(uid);
        this._text = String(message);
        this._created = new Date();
    }
    Message.prototype = {
        getAuthor: function () { return this._author; },
        getText: function () { return this._text; },
        getCreationDate: function () { return this._created; },
        getFunctionName: function () { return this.__functionName === undefined ? '' : String(this.__functionName); },
        sendReply: function (message) {
            if (this._kind === 'private') this._author.sendPrivateMessage(message);
            else bot.sendPublicMessage(message);
        }
    };

    var KnuddelsServer = {
        getDefaultBotUser: function () { return bot; },
        getChannel: function () { return channel; },
        getUser: function (id) { var json = parse(host.userJsonById(Number(id))); return json ? new User(json.id) : null; },
        getUserByNickname: function (nick) { var json = parse(host.userJsonByNick(String(nick))); return json ? new User(json.id) : null; },
        getPersistence: function () { return new AppPersistence(); },
        getDefaultLogger: function () { return logger; },
        refreshHooks: function () { host.refreshHooks(); }
    };

    // setTimeout/setInterval: the host schedules by id and calls __localRunTimer(id) when it is due.
    var timers = {};
    function schedule(callback, delay, args, repeat) {
        if (typeof callback !== 'function') throw new TypeError('Timer-Callback muss eine Funktion sein.');
        var id = Number(host.allocateTimerId());
        timers[id] = { callback: callback, args: args, repeat: repeat };
        host.scheduleTimer(id, Math.max(0, Number(delay) || 0), repeat);
        return id;
    }
    function clear(id) {
        if (id === undefined || id === null) return;
        delete timers[Number(id)];
        host.cancelTimer(Number(id));
    }
    global.setTimeout = function (callback, delay) { return schedule(callback, delay, Array.prototype.slice.call(arguments, 2), false); };
    global.setInterval = function (callback, delay) { return schedule(callback, delay, Array.prototype.slice.call(arguments, 2), true); };
    global.clearTimeout = clear;
    global.clearInterval = clear;
    global.__localRunTimer = function (id) {
        var timer = timers[Number(id)];
        if (!timer) return;
        if (!timer.repeat) delete timers[Number(id)];
        timer.callback.apply(global, timer.args);
    };
    global.__localClearAllTimers = function () {
        Object.keys(timers).forEach(clear);
    };

    // require runs a further project file (or shared/...) once in the app scope and returns its last value;
    // the host refuses import cycles and paths outside the app.
    var modules = {};
    global.require = function (file) {
        var key = String(file).replace(/\\/g, '/').replace(/^(\.\/|\/)+/, '');
        if (!Object.prototype.hasOwnProperty.call(modules, key)) modules[key] = host.execute(key);
        return modules[key];
    };

    global.console = { log: logger.info, info: logger.info, warn: logger.warn, error: logger.error };

    global.__makeUserById = function (id) { return new User(id); };
    global.__makeMessage = function (kind, uid, message) { return new Message(kind, uid, message); };
    global.__makeDeletedUserPersistence = function (uid) { return new UserPersistence(Number(uid)); };

    // Chat commands are App.chatCommands[name](user, params, command); names match ignoring case.
    global.__localInvokeChatCommand = function (command, uid, params) {
        var commands = global.App && global.App.chatCommands;
        if (!commands) return false;
        var wanted = String(command).replace(/^\//, '').toLowerCase(), name = null;
        Object.keys(commands).forEach(function (key) { if (key.toLowerCase() === wanted) name = key; });
        if (name === null || typeof commands[name] !== 'function') return false;
        try {
            commands[name].call(commands, new User(uid), String(params), name);
        } catch (error) {
            host.log('error', '/' + name + ': ' + (error && error.message ? error.message : error));
        }
        return true;
    };

    global.KnuddelsServer = KnuddelsServer;
    global.KnuddelAmount = KnuddelAmount;
    // Part 2 (api-complete.js) extends these types and removes this object again.
    global.__localShim = {
        host: host, text: text, parse: parse, userId: userId, cents: cents, KnuddelAmount: KnuddelAmount, User: User, BotUser: BotUser,
        Channel: Channel, Message: Message, Logger: Logger, AppPersistence: AppPersistence, UserPersistence: UserPersistence
    };
})(this);
