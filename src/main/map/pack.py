#!/usr/bin/env python3
"""Packs rooms.txt into ../resources/map.dat, the layout GameScreen.loadMapRange and Level read.

map.dat: an int count, count + 1 int offsets counted from the end of that table, then one record
per room in index order: byte gridSize, UTF label; int count of sprites (short x, y, frame, byte
link, state); int count of fighters (short x, y, kind, byte team, state); int count of links
(byte type, short x, y, w, h, byte slot, ext1, ext2, ext3, boolean solid, byte link, value,
UTF text, then for types 1 and 2: byte id, short attr, byte ext4, short counter, byte level;
for type 3: byte id, short attr2, attr, counter, byte level, boolean flag; for type 4: byte
gameIndex, cellIndex, direction). All numbers are big-endian, as DataInputStream reads them.

Run: python3 src/main/map/pack.py
"""
import os, shlex, struct

HERE = os.path.dirname(os.path.abspath(__file__))
TYPES = {'wall': 0, 'search': 1, 'step': 2, 'use': 3, 'door': 4}


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def pair(value):
    a, b = value.split(':')
    return int(a), int(b)


def link_record(kind, x, y, w, h, opts):
    slot, ext1 = pair(opts['need']) if 'need' in opts else (-1, -1)
    ext2, ext3 = pair(opts['done']) if 'done' in opts else (-1, -1)
    counter, level = pair(opts['set']) if 'set' in opts else (-1, -1)
    out = struct.pack('>bhhhhbbbb?bb', kind, x, y, w, h, slot, ext1, ext2, ext3, 'solid' in opts,
                      int(opts.get('link', -1)), int(opts.get('value', -1)))
    out += utf(opts.get('text', ''))
    ident = int(opts.get('id', -1))
    give = int(opts.get('give', -1))
    if kind in (1, 2):
        out += struct.pack('>bhbhb', ident, give, int(opts.get('state', -1)), counter, level)
    elif kind == 3:
        out += struct.pack('>bhhhb?', ident, int(opts.get('want', -1)), give, counter, level,
                           'useup' in opts)
    elif kind == 4:
        room, cell, direction = [int(v) for v in opts['to'].split(':')]
        out += struct.pack('>bbb', room, cell, direction)
    return out


def pack(lines):
    rooms = []
    for line in lines:
        words = shlex.split(line, comments=True)
        if not words:
            continue
        if words[0] == 'room':
            opts = dict(w.split('=', 1) for w in words[3:])
            rooms.append({'index': int(words[1]), 'label': words[2],
                          'grid': int(opts.get('grid', 1)), 'sprites': [], 'fighters': [], 'links': []})
            continue
        room = rooms[-1]
        numbers = [int(w) for w in words[1:] if '=' not in w and w.lstrip('-').isdigit()]
        opts = {}
        for w in words[1:]:
            if '=' in w:
                key, value = w.split('=', 1)
                opts[key] = value
            elif not w.lstrip('-').isdigit():
                opts[w] = True
        if words[0] == 'sprite':
            room['sprites'].append(struct.pack('>hhhbb', *numbers))
        elif words[0] == 'fighter':
            room['fighters'].append(struct.pack('>hhhbb', *numbers))
        else:
            room['links'].append(link_record(TYPES[words[0]], *numbers, opts))
    records = []
    for expected, room in enumerate(rooms):
        assert room['index'] == expected, 'rooms must be listed in index order'
        data = struct.pack('>b', room['grid']) + utf(room['label'])
        for part in ('sprites', 'fighters', 'links'):
            data += struct.pack('>i', len(room[part])) + b''.join(room[part])
        records.append(data)
    offsets = [0]
    for data in records:
        offsets.append(offsets[-1] + len(data))
    return struct.pack('>i', len(records)) + struct.pack('>%di' % len(offsets), *offsets) + b''.join(records)


if __name__ == '__main__':
    with open(os.path.join(HERE, 'rooms.txt'), encoding='utf-8') as f:
        packed = pack(f)
    with open(os.path.join(HERE, '..', 'resources', 'map.dat'), 'wb') as f:
        f.write(packed)
