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
    for name, entries in packs.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
