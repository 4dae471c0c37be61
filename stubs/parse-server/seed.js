// Stand-in for the hosted lists repository: seeds the StaticObservingList class of the stand-in
// Parse server (index.js) with one group and a few lists when the class holds no list yet.
// Each sky object is a dictionary in the form the app's SkyObjectHashMap reads, keyed "0", "1",
// ...; only the object's name is given, and the app resolves it in its own sky database when a
// list is imported.
'use strict';

const GROUP = 'Seasonal Highlights';

function skyObjects(names) {
  const map = {};
  names.forEach((name, i) => {
    map[String(i)] = { name: name, sortOrder: i + 1 };
  });
  return map;
}

const LISTS = [
  {
    title: GROUP,
    listDescription: 'Lists of showpiece objects for each season.',
    isAGroup: true,
    skyObjects: {},
  },
  {
    title: 'Galaxy Tour',
    listDescription: 'Bright galaxies for a small telescope.',
    parentGroupName: GROUP,
    isAGroup: false,
    skyObjects: skyObjects(['M 31', 'M 33', 'M 51', 'M 81', 'M 87', 'M 104']),
  },
  {
    title: 'Winter Showpieces',
    listDescription: 'Clusters and nebulae of the winter sky.',
    parentGroupName: GROUP,
    isAGroup: false,
    skyObjects: skyObjects(['M 1', 'M 42', 'M 45', 'C 41']),
  },
  {
    title: 'Planets',
    listDescription: 'The Sun, the Moon and the planets.',
    isAGroup: false,
    skyObjects: skyObjects(['Sun', 'Moon', 'Mercury', 'Venus', 'Mars', 'Jupiter', 'Saturn', 'Uranus', 'Neptune']),
  },
];

module.exports = async function seed(Parse) {
  const query = new Parse.Query('StaticObservingList');
  query.exists('title');
  const existing = await query.first({ useMasterKey: true });
  if (existing) {
    return;
  }
  const objects = LISTS.map((fields) => {
    const object = new Parse.Object('StaticObservingList');
    object.set(fields);
    const acl = new Parse.ACL();
    acl.setPublicReadAccess(true);
    object.setACL(acl);
    return object;
  });
  await Parse.Object.saveAll(objects, { useMasterKey: true });
  console.log('seeded ' + objects.length + ' StaticObservingList objects');
};
