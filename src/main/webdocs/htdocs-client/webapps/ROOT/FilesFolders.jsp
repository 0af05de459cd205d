<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Files and folders</h2>
<p>Tick what is backed up; click a name for its details. Changes are kept when you press Save.</p>
<table><tr>
	<td style="vertical-align: top; min-width: 28em"><ul id="tree" class="tree"></ul></td>
	<td style="vertical-align: top; padding-left: 2em"><div id="details"></div><div id="actions"></div></td>
</tr></table>
<h3>Add a folder</h3>
<p><input id="newTlf" size="60" placeholder="Path of the folder">
	<button type="button" onclick="browse(el('newTlf').value || sep)">Browse</button>
	<button type="button" onclick="addTlf()">Add</button></p>
<ul id="browsed" class="tree"></ul>
<h3>Add a plugin</h3>
<p id="plugins"></p>
<form action="app" method="post">
	<input type="hidden" name="p" value="sv">
	<p><input type="submit" value="Save"></p>
</form>
<script>
var sep = '/';
var marks = ['', '', ' <span class="blueT">(only on the server)</span>', ' <span class="greenT">(new)</span>', ' <span class="redT">(modified)</span>'];

function el(id) { return document.getElementById(id); }
function fail(e) { alert(e.message); }

/** Calls the client (servlet /scfe) with the arguments a0, a1, ... (null ones are left out); resolves to the answer. */
function call(name, args) {
	var body = new URLSearchParams({call: name});
	(args || []).forEach(function (a, i) { if (a !== null) body.append('a' + i, a); });
	return fetch('scfe', {method: 'POST', body: body}).then(function (r) {
		return r.ok ? r.json() : r.text().then(function (t) { throw new Error(t); });
	});
}

/** Calls that answer the next page. */
function go(name, args) { call(name, args).then(function (url) { location.href = url; }, fail); }

function button(text, action, parent) {
	var b = document.createElement('button');
	b.type = 'button';
	b.innerHTML = text;
	b.onclick = action;
	(parent || el('actions')).appendChild(b);
}

function child(path, name) { return path.replace(/[\\\/]$/, '') + sep + name; }

/** One line of the tree: a check box (included or not), a toggle for folders and the name. */
function addNode(list, tlf, path, name, isFile, checked, plugin, status) {
	var li = document.createElement('li');
	var box = document.createElement('input');
	box.type = 'checkbox';
	box.checked = checked;
	box.disabled = plugin;
	box.onchange = function () { call('modifyExcludedObject', [box.checked, tlf, path]).then(null, fail); };
	li.appendChild(box);
	var sub = document.createElement('ul');
	if (!isFile && !plugin) {
		var toggle = document.createElement('a');
		toggle.textContent = '+';
		toggle.className = 'toggle';
		toggle.onclick = function () {
			if (toggle.textContent == '-') {
				sub.innerHTML = '';
				toggle.textContent = '+';
				return;
			}
			toggle.textContent = '-';
			call('getDeeperFileFolders', [tlf, path]).then(function (children) {
				(children || []).forEach(function (c) {
					addNode(sub, tlf, child(path, c.name), c.name, c.type == 'fftFile', c.checked, false, c.comparisonStatus);
				});
			}, fail);
		};
		li.appendChild(toggle);
	}
	var link = document.createElement('a');
	link.href = '#';
	link.textContent = name;
	link.onclick = function () { select(tlf, path, isFile, plugin); return false; };
	li.appendChild(link);
	li.insertAdjacentHTML('beforeend', marks[status] || '');
	li.appendChild(sub);
	list.appendChild(li);
}

/** Shows the summary of a file, folder or plugin and the buttons that act on it. */
function select(tlf, path, isFile, plugin) {
	el('details').innerHTML = 'Please wait...';
	el('actions').innerHTML = '';
	var summary = plugin ? call('getPluginSummary', [path]) : call('getFolderSummary', [tlf, path, isFile]);
	summary.then(function (html) { el('details').innerHTML = html; }, fail);
	if (plugin) {
		button('Change', function () { go('modifyPlugin', [path]); });
		button('Restore', function () { go('restorePlugin', [path]); });
		button('Remove', function () { call('removeTLF', [false, path]).then(loadTree, fail); });
		return;
	}
	button('Back up', function () { go('runBackup', [true, tlf, path, isFile]); });
	button(isFile ? 'Restore this file' : 'Restore this folder', function () { go('runBackup', [false, tlf, path, isFile]); });
	if (isFile) {
		button('Older versions', function () { go('restorePreviousVersion', [tlf, path]); });
		if (blockDiff) {
			button('Block diff', function () { go('runBlockDiff', [tlf, path]); });
		}
	}
	button('File-diff report', function () { go('runFileDiffReport', [tlf, path]); });
	if (tlf != path) {
		return;
	}
	button('Remove this folder', function () {
		if (confirm('Remove ' + tlf + ' from the profile?')) {
			call('removeTLF', [confirm('Also delete its files on the server when you save?'), tlf]).then(loadTree, fail);
		}
	});
	var filter = document.createElement('p');
	filter.innerHTML = 'Selection filter (e.g. *.doc|*.txt|^*.tmp): <input id="filter" size="30"> ';
	el('actions').appendChild(filter);
	call('getSelectionFilter', [tlf]).then(function (f) { el('filter').value = f; }, fail);
	button('Set filter', function () { call('setSelectionFilter', [tlf, el('filter').value]).then(null, fail); });
	var excluded = document.createElement('ul');
	el('actions').appendChild(excluded);
	call('getExcludedFileHolders', [tlf]).then(function (list) {
		list.forEach(function (e) {
			var li = document.createElement('li');
			li.textContent = 'Excluded: ' + e.localPath + ' ';
			var again = document.createElement('a');
			again.href = '#';
			again.textContent = 'include again';
			again.onclick = function () { call('removeExcludedObject', [e.serverPath, e.localPath]).then(loadTree, fail); return false; };
			li.appendChild(again);
			excluded.appendChild(li);
		});
	}, fail);
}

function loadTree() {
	el('tree').innerHTML = '';
	el('details').innerHTML = '';
	el('actions').innerHTML = '';
	call('getTopLevelFolders').then(function (tlfs) {
		tlfs.forEach(function (t) { addNode(el('tree'), t.path, t.path, t.path, false, t.checked, t.plugin, 0); });
	}, fail);
}

function addTlf() {
	call('addTopLevelFolder', [el('newTlf').value]).then(function (added) {
		if (!added) {
			alert(el('newTlf').value + ' is already in the profile');
		}
		loadTree();
	}, fail);
}

/** Lists the folders in path for the one to add. */
function browse(path) {
	call('getDeeperFileFolders', [null, path]).then(function (children) {
		if (!children) {
			alert(path + ' is not found');
			return;
		}
		el('newTlf').value = path;
		el('browsed').innerHTML = '';
		var parent = path.replace(/[\\\/][^\\\/]*[\\\/]?$/, '') || sep;
		children.unshift({name: '..', type: 'fftFolder', path: parent});
		children.forEach(function (c) {
			if (c.type == 'fftFolder') {
				var li = document.createElement('li');
				li.innerHTML = '<a href="#"></a>';
				li.firstChild.textContent = c.name;
				li.firstChild.onclick = function () { browse(c.path || child(path, c.name)); return false; };
				el('browsed').appendChild(li);
			}
		});
	}, fail);
}

var blockDiff = false;
call('getConfig').then(function (config) {
	sep = config.fileSeparator;
	blockDiff = config.blockDiffSupported;
	config.availablePlugin.forEach(function (label, i) {
		button(label, function () { go('addPlugin', [i]); }, el('plugins'));
	});
	loadTree();
}, fail);
</script>
<%@ include file="/WEB-INF/Footer.jspf" %>
