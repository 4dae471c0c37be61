// Stand-in for the cloud code of the app's hosted Parse backend: the two functions the app calls,
// hasChangesSinceUpdatedAt and exportObservingList.
'use strict';

const CLASS_NAME = /^[A-Za-z][A-Za-z0-9_]*$/;

// The app sends each class's last sync time as Java's Date.toString(), e.g.
// "Wed Dec 17 22:54:00 UTC 2025" (whole seconds), or "" when it has none. A time this parser
// cannot read (e.g. a zone name it does not know) counts as none.
function parseJavaDate(text) {
  if (!text) {
    return null;
  }
  const date = new Date(text);
  return isNaN(date.getTime()) ? null : date;
}

// params: class name -> last updatedAt string or "". Answers true when any of the calling user's
// objects of one of those classes (deleted ones included) changed after the given time; for ""
// any object of that class counts. The time has whole seconds, so a change in the same second as
// the last sync also counts.
Parse.Cloud.define('hasChangesSinceUpdatedAt', async (request) => {
  const user = request.user;
  if (!user) {
    return false;
  }
  const params = request.params || {};
  for (const className of Object.keys(params)) {
    if (!CLASS_NAME.test(className)) {
      continue;
    }
    const query = new Parse.Query(className);
    query.equalTo('user', user);
    const since = parseJavaDate(params[className]);
    if (since) {
      query.greaterThan('updatedAt', since);
    }
    const changed = await query.first({ useMasterKey: true });
    if (changed) {
      return true;
    }
  }
  return false;
});

function orderedSkyObjects(map) {
  if (!map) {
    return [];
  }
  return Object.keys(map)
    .sort((a, b) => Number(a) - Number(b))
    .map((key) => map[key])
    .filter((skyObject) => skyObject);
}

function field(skyObject, key) {
  const value = skyObject[key];
  if (value === undefined || value === null) {
    return '';
  }
  return String(value).replace(/[\t\r\n]/g, ' ');
}

function oneLine(text) {
  return (text || '').replace(/[\r\n]+/g, ' ');
}

// params: observingListID. Answers the list's text in the app's .skylist form: two comment lines
// with the title and the description, a header row, then one tab-separated row per sky object in
// list order (the list's own first 400 objects, then those of its aux records).
Parse.Cloud.define('exportObservingList', async (request) => {
  const user = request.user;
  if (!user) {
    throw new Parse.Error(Parse.Error.SESSION_MISSING, 'No user');
  }
  const options = { sessionToken: user.getSessionToken() };
  const list = await new Parse.Query('ObservingList').get(request.params.observingListID, options);
  if (list.get('deleted') === true) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Object not found.');
  }
  let skyObjects = orderedSkyObjects(list.get('skyObjects'));
  const auxQuery = new Parse.Query('ObservingListAux');
  auxQuery.equalTo('observingList', list);
  auxQuery.ascending('createdAt');
  auxQuery.limit(1000);
  const auxRecords = await auxQuery.find(options);
  for (const aux of auxRecords.filter((record) => record.get('deleted') !== true)) {
    skyObjects = skyObjects.concat(orderedSkyObjects(aux.get('skyObjects')));
  }
  const hasOrder = skyObjects.every((skyObject) => typeof skyObject.sortOrder === 'number');
  if (hasOrder) {
    skyObjects.sort((a, b) => a.sortOrder - b.sortOrder);
  }
  const columns = ['name', 'dataFile', 'subIndex', 'objectIndex', 'catalogNumber', 'type', 'ra', 'dec'];
  const lines = [];
  lines.push('# ' + oneLine(list.get('title')));
  lines.push('# ' + oneLine(list.get('listDescription')));
  lines.push(columns.join('\t'));
  for (const skyObject of skyObjects) {
    lines.push(columns.map((key) => field(skyObject, key)).join('\t'));
  }
  return lines.join('\n') + '\n';
});
