/*
 * The two txbot pages of WebViewControlActivity: remote control (model_yd) and block
 * programming (model_bc). The app hands in webviewJsInterface (JavaScriptDirectInterface) and
 * calls the global functions below through runJavaScript.
 *
 * A program is a JSON list of [kind, arg] blocks, as the palette buttons' data-k and data-a:
 * 0-3 drive front, back, left, right for arg seconds; 4 wait arg seconds; 5 LED red, green,
 * blue, off; 6 sound sensor arg ("0" off, "1" volume, "2" low, "3" high); 7 wait for the sensor
 * of type arg (3 touch, 4 obstacle, 5 distance, 6 hand). Sensor data reaches
 * parseBluetoothDataRet as its type and a value byte (touch and hand non-zero when triggered,
 * distance in cm, near below 20), an obstacle as the last byte of the robot's FF0F answer.
 */
var robot = window.webviewJsInterface;
var STOP = 'FF010900';
// Drive codes as AsrControlActivity.actionCode: stop, front, back, left, right, left front,
// right front, left back, right back, slow, normal, fast.
var CODES = [STOP, 'FF011302FFFF', 'FF011202FFFF', 'FF010702FFFF', 'FF010802FFFF',
    'FF01130264FF', 'FF011302FF64', 'FF01120264FF', 'FF011202FF64',
    'FF0115016464', 'FF011502B4B4', 'FF011503FFFF'];
var LEDS = ['F00!y', '0F0!y', '00F!y', 'F00!n'];

var program = [];
var work = {id: '', img: ''};
var run = null;       // {step, timer, sensor} while a program runs
var viewing = false;  // an example or a saved work stands in place of the own work

function $(id) {
    return document.getElementById(id);
}

function each(selector, fn) {
    var list = document.querySelectorAll(selector);
    for (var i = 0; i < list.length; i++) {
        fn(list[i]);
    }
}

function ShowTips(text) {
    var tip = $('tip');
    tip.textContent = text;
    tip.style.display = 'block';
    clearTimeout(tip.timer);
    tip.timer = setTimeout(function () { tip.style.display = 'none'; }, 2000);
}

// Tilting the phone: 0 stop, 1 front, 2 back, 3 left, 4 right.
function doBallDirection(n) {
    robot.writeBluetoothData(CODES[n]);
}

function closePage() {
    halt();
}

function label(block) {
    var b = document.querySelector('[data-k="' + block[0] + '"][data-a="' + block[1] + '"]');
    return b ? b.textContent : '?';
}

function show() {
    var list = $('program');
    list.innerHTML = '';
    program.forEach(function (block, i) {
        var item = document.createElement('li');
        item.textContent = label(block);
        item.className = run && run.step === i ? 'on' : '';
        item.onclick = function () {  // a tap takes the block out
            if (!run) {
                program.splice(i, 1);
                changed();
            }
        };
        list.appendChild(item);
    });
}

function changed() {
    if (!viewing) {
        robot.userPro_Set('bc_work', JSON.stringify(program));
    }
    show();
}

function load(blocks, id, name, img) {
    program = blocks;
    work = {id: id, img: img};
    $('name').value = name;
    halt();
}

// Also called by the app once a missing sensor has come online.
function start() {
    if (!program.length || !robot.connectBluetooth()) {
        return;
    }
    halt();
    run = {step: -1};
    next();
}

function halt() {
    if (run) {
        clearTimeout(run.timer);
    }
    run = null;
    if ($('program')) {
        show();
    }
}

function later(seconds, fn) {
    var r = run;
    r.timer = setTimeout(function () { if (run === r) fn(); }, seconds * 1000);
}

function next() {
    run.step++;
    if (run.step >= program.length) {
        run = null;
    }
    show();
    if (!run) {
        return;
    }
    var kind = program[run.step][0], arg = program[run.step][1];
    if (kind < 4) {
        robot.writeBluetoothData(CODES[kind + 1]);
        later(arg, function () { robot.writeBluetoothData(STOP); next(); });
    } else if (kind === 4) {
        later(arg, next);
    } else if (kind === 5) {
        robot.writeBluetoothLedData(LEDS[arg]);
        next();
    } else if (kind === 6) {
        robot.writeBluetoothAudioData('' + arg);
        next();
    } else {
        run.sensor = arg;
        poll();
    }
}

function poll() {
    robot.readBluetoothData('0' + run.sensor);
    later(0.5, poll);
}

function parseBluetoothDataRet(data) {
    if (!run || !run.sensor) {
        return;
    }
    var type = '0' + run.sensor, value = -1;
    if (data.indexOf(type) === 0) {
        value = parseInt(data.substr(2, 2), 16);
    } else if (run.sensor === 4 && data.indexOf('FF0F') === 0) {
        value = parseInt(data.slice(-2), 16);
    }
    if (run.sensor === 5 ? value >= 0 && value < 20 : value > 0) {
        clearTimeout(run.timer);
        run.sensor = 0;
        next();
    }
}

// The sensor a block needs is missing or went offline: stop and let the app search for it.
function parseBluetoothDataFailRet() {
    halt();
    robot.showSensorSearch();
}

function openTaskWorkRet(type) {
    viewing = true;
    load(JSON.parse(robot.getScratchExampleListCode())[type], '', '', '');
}

function openHistoryWorkRet(id, name, content, img) {
    viewing = true;
    load(JSON.parse(content), id, name, img);
}

function reloadWorkRet() {
    viewing = false;
    load(JSON.parse(robot.userPro_Get('bc_work') || '[]'), '', '', '');
}

var ACTIONS = {
    run: start,
    stop: function () { halt(); robot.stopAllAction(0); },
    save: function () {
        robot.saveWork(work.id, $('name').value || $('name').placeholder, JSON.stringify(program), work.img);
    },
    history: function () { robot.openScratchProjectListActivity(); },
    examples: function () { robot.openScratchExampleListActivity(); },
    help: function () { robot.help(); },
    close: function () { robot.closeWebPage(); }
};

// down on press; up, for the hold-to-drive buttons, on release.
function press(button, down, up) {
    var held = false;
    function begin(e) {
        e.preventDefault();
        held = true;
        button.classList.add('on');
        robot.playAudio('click.mp3');
        down();
    }
    function end(e) {
        e.preventDefault();
        if (held && up) {
            up();
        }
        held = false;
        button.classList.remove('on');
    }
    button.addEventListener('touchstart', begin);
    button.addEventListener('mousedown', begin);
    ['touchend', 'touchcancel', 'mouseup', 'mouseleave'].forEach(function (name) {
        button.addEventListener(name, end);
    });
}

each('[data-c]', function (b) {
    var c = +b.getAttribute('data-c');
    press(b, function () { robot.writeBluetoothData(CODES[c]); },
        c > 0 && c < 9 ? function () { robot.writeBluetoothData(STOP); } : null);
});
each('[data-k]', function (b) {
    press(b, function () {
        program.push([+b.getAttribute('data-k'), +b.getAttribute('data-a')]);
        changed();
    });
});
each('[data-do]', function (b) {
    press(b, ACTIONS[b.getAttribute('data-do')]);
});
if ($('program')) {
    reloadWorkRet();
}
