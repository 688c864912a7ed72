#!/usr/bin/env python3
"""Builds the game's data packs from the readable sources in src/main/data.

Usage: gendata.py SOURCE_DIR OUT_DIR   (the build runs it in generate-resources)

A pack is the container ScreenOps.loadPack reads:
    u16 LE  N                 entry count
    u32 LE  offset[N + 1]     entry starts, relative to the data area; offset[N] = data size
    u8      data[...]         the entries back to back
"""
import os
import struct
import sys


def pack(entries):
    out = bytearray(struct.pack('<H', len(entries)))
    pos = 0
    for e in entries:
        out += struct.pack('<I', pos)
        pos += len(e)
    out += struct.pack('<I', pos)
    for e in entries:
        out += e
    return bytes(out)


def numbers(line):
    return [int(t) for t in line.split('#', 1)[0].split()]


def record_tables(path):
    """Sub-tables of records "id x y p..." in the format GameState.loadFrames parses."""
    tables = {}
    current = None
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#', 1)[0].strip()
        if not line:
            continue
        if line.startswith('=='):
            spec = line[2:].strip()
            if '=' in spec:
                target, source = spec.split('=')
                lo, _, hi = target.strip().partition('..')
                for n in range(int(lo), int(hi or lo) + 1):
                    tables[n] = tables[int(source)]
                current = None
            else:
                current = tables.setdefault(int(spec), [])
            continue
        current.append(numbers(line))
    entries = []
    for n in range(max(tables) + 1):
        data = bytearray()
        for row in tables.get(n, []):
            ident, x, y, params = row[0], row[1], row[2], row[3:]
            data += struct.pack('<BxxhhB', ident, x, y, len(params))
            data += struct.pack('<%dh' % len(params), *params)
        entries.append(bytes(data))
    return entries


def texts(path):
    """One entry per text id; "\\n" stands for a line break."""
    found = {}
    for raw in open(path, encoding='utf-8'):
        raw = raw.rstrip('\n')
        if not raw or raw.startswith('#'):
            continue
        ident, _, text = raw.partition('\t')
        found[int(ident)] = text.replace('\\n', '\n').encode('latin-1')
    return [found.get(n, b'') for n in range(max(found) + 1)]


def midi(notes, program, tempo, channel):
    """A format 0 MIDI file: one track, 96 ticks a quarter note; notes are (pitch, sixteenths)."""
    track = bytearray()
    track += b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // tempo)[1:]
    track += bytes([0, 0xC0 | channel, program])
    for pitch, length in notes:
        ticks = 24 * length
        if pitch > 0:
            track += bytes([0, 0x90 | channel, pitch, 100])
            track += varlen(ticks) + bytes([0x80 | channel, pitch, 0])
        else:
            track += varlen(ticks) + bytes([0x80 | channel, 60, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + bytes(track))


def varlen(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, 0x80 | (value & 0x7F))
        value >>= 7
    return bytes(out)


def sounds(path):
    """Lines "id program tempo pitch:sixteenths ..." give musicData[id]; ids not listed stay empty."""
    found = {}
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#', 1)[0].split()
        if not line:
            continue
        ident, program, tempo = int(line[0]), int(line[1]), int(line[2])
        notes = [tuple(int(v) for v in n.split(':')) for n in line[3:]]
        found[ident] = midi(notes, program, tempo, 0)
    return [found.get(n, b'') for n in range(18)]


def ints(path):
    """One entry of little-endian 32-bit ints, written as numbers or shifts such as 58<<14."""
    values = []
    for raw in open(path, encoding='utf-8'):
        for token in raw.split('#', 1)[0].split():
            number, _, shift = token.partition('<<')
            values.append(int(number) << int(shift or 0))
    return [struct.pack('<%di' % len(values), *values)]


HUES = [0x3060C0, 0xE08020, 0x30A040, 0xC03030, 0x8040C0, 0x20A0A0, 0x808080, 0xC0C020]
SHAPES = {'box': 0, 'disc': 1, 'outline': 2}


def shade(rgb, factor):
    return tuple(min(255, int(((rgb >> s) & 0xFF) * factor)) for s in (16, 8, 0))


def default_sheet():
    return {
        'palettes': [[shade(h, 1.0), shade(h, 1.5), shade(h, 0.5), (255, 255, 255)] for h in HUES],
        'frames': [[('box', 16, 16, 0, 0, 0), ('outline', 16, 16, 0, 0, 1)] for _ in range(80)],
        'explicit': set(),
        'anims': [[(a, 1)] for a in range(24)],
        'font': None,
    }


def glyphs(path):
    """The blocks "char N" + 7 rows of '#' and '.' of a font file, as {code: rows}."""
    found, code, rows = {}, None, []
    for raw in open(path, encoding='utf-8'):
        line = raw.strip()
        if line.startswith('char '):
            code, rows = int(line[5:]), []
            found[code] = rows
        elif line and not line.startswith('#') or line.startswith('#') and code is not None and set(line) <= {'#', '.'} and len(rows) < 7:
            rows.append(line)
    return found


def modules_of(spec):
    parts = []
    for i in range(0, len(spec), 6):
        shape, w, h, x, y, c = spec[i:i + 6]
        parts.append((shape, int(w), int(h), int(x), int(y), int(c)))
    return parts


def sheets(src):
    """Packs of sprite sheets from sheets.txt, in the format SpriteSheet.load reads."""
    packs, sheet = {}, None
    for raw in open(os.path.join(src, 'sheets.txt'), encoding='utf-8'):
        words = raw.split('#', 1)[0].split()
        if not words:
            continue
        if words[0] == 'pack':
            packs[words[1]] = [default_sheet() for _ in range(int(words[2]))]
        elif words[0] == 'sheet':
            sheet = packs[words[1]][int(words[2])]
        elif words[0] == 'size':
            f, w, h = (int(v) for v in words[1:4])
            # a sheet with more than the default 80 frames grows with 16x16 boxes up to f
            sheet['frames'] += [[('box', 16, 16, 0, 0, 0), ('outline', 16, 16, 0, 0, 1)]] * (f + 1 - len(sheet['frames']))
            if f not in sheet['explicit']:
                sheet['frames'][f] = [('box', w, h, 0, 0, 0), ('outline', w, h, 0, 0, 1)]
        elif words[0] == 'frame':
            f = int(words[1])
            sheet['frames'][f] = modules_of(words[2:])
            sheet['explicit'].add(f)
        elif words[0] == 'all':
            sheet['frames'] = [modules_of(words[1:]) for _ in sheet['frames']]
        elif words[0] == 'anim':
            sheet['anims'][int(words[1])] = [(int(f), int(d)) for f, d in zip(words[2::2], words[3::2])]
        elif words[0] == 'palette':
            p = int(words[1])
            colours = [tuple(bytes.fromhex(c)) for c in words[2:]]
            while len(sheet['palettes']) <= p:
                sheet['palettes'].append(list(sheet['palettes'][0]))
            sheet['palettes'][p] = colours
        elif words[0] == 'font':
            sheet['font'] = glyphs(os.path.join(src, words[1]))
    return {name: [sheet_bytes(s) for s in entries] for name, entries in packs.items()}


def sheet_bytes(sheet):
    palettes = sheet['palettes']
    colours = max(len(p) for p in palettes)
    out = bytearray([len(palettes), colours])
    for p in palettes:
        for i in range(colours):
            out += bytes(p[i % len(p)])
    modules, frames = [], []
    if sheet['font']:
        first = min(sheet['font'])
        widths = []
        for code in range(first, max(sheet['font']) + 1):
            rows = sheet['font'].get(code, ['.'] * 7)
            w = len(rows[0])
            widths.append(w)
            bits = bytes(sum(0x80 >> x for x in range(w) if r[x] == '#') for r in rows)
            modules.append((3, w, 7, 0, bits))
            frames.append([(len(modules) - 1, 0, 0)])
        metrics = bytes([7, first]) + bytes(widths)
        spacing = 2
        anims = [[(0, 1)]]
    else:
        index = {}
        for parts in sheet['frames']:
            frame = []
            for shape, w, h, x, y, c in parts:
                key = (SHAPES[shape], w, h, c)
                if key not in index:
                    index[key] = len(modules)
                    modules.append(key + (b'',))
                frame.append((index[key], x, y))
            frames.append(frame)
        metrics, spacing, anims = b'', 0, sheet['anims']
    out += struct.pack('<H', len(modules))
    for kind, w, h, c, bits in modules:
        out += struct.pack('<BHHB', kind, w, h, c) + bits
    out += struct.pack('<H', len(frames))
    for frame in frames:
        out += bytes([len(frame)])
        for m, x, y in frame:
            out += struct.pack('<Hhh', m, x, y)
    out += struct.pack('<H', len(anims))
    for anim in anims:
        out += bytes([len(anim)])
        for f, d in anim:
            out += struct.pack('<HB', f, d)
    out += bytes([len(metrics)]) + metrics + bytes([spacing])
    return bytes(out)


def main(src, out):
    os.makedirs(out, exist_ok=True)
    packs = {
        'table': record_tables(os.path.join(src, 'table.txt')),
        'text': texts(os.path.join(src, 'texts.txt')),
        's': sounds(os.path.join(src, 'sounds.txt')),
        'misc': ints(os.path.join(src, 'misc.txt')),
    }
    if os.path.exists(os.path.join(src, 'layouts.txt')):
        packs['layout'] = record_tables(os.path.join(src, 'layouts.txt'))
    packs.update(sheets(src))
    for name, entries in packs.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
