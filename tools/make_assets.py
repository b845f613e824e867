#!/usr/bin/env python3
"""Writes the game's placeholder art and data files into src/main/resources.

Run from the project root: python3 tools/make_assets.py
The art is plain placeholder art: flat shapes in plain colours. Data files are little-endian, in
the formats set down in Pool.java.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(rows, palette, depth=8, alpha=None):
    """An indexed-colour PNG: rows of palette indices, palette of 0xRRGGBB, alpha by index."""
    width, height = len(rows[0]), len(rows)
    raw = b''
    for row in rows:
        bits = 0
        line = bytearray()
        for i, v in enumerate(row):
            bits = bits << depth | v
            if (i + 1) * depth % 8 == 0:
                line.append(bits)
                bits = 0
        if width * depth % 8:
            line.append(bits << (8 - width * depth % 8))
        raw += b'\0' + bytes(line)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, depth, 3, 0, 0, 0))
    data += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    if alpha:
        data += chunk(b'tRNS', bytes(alpha))
    return data + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def canvas(width, height, fill=0):
    return [[fill] * width for _ in range(height)]


def rect(rows, x, y, w, h, v):
    for j in range(max(y, 0), min(y + h, len(rows))):
        for i in range(max(x, 0), min(x + w, len(rows[0]))):
            rows[j][i] = v


def disc(rows, cx, cy, r, v):
    """A filled circle centred on (cx, cy), which may lie between pixels."""
    for j in range(len(rows)):
        for i in range(len(rows[0])):
            if (i + 0.5 - cx) ** 2 + (j + 0.5 - cy) ** 2 <= r * r:
                rows[j][i] = v


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def splash_and_title():
    # /ddl.png: the splash, a dark screen with a white and a black ball.
    rows = canvas(128, 128)
    disc(rows, 52, 64, 16, 1)
    disc(rows, 80, 64, 16, 2)
    write('ddl.png', png(rows, [0x202040, 0xFFFFFF, 0x000000]))
    # /title.png: a green cloth in a brown rail, a rack of balls and the cue ball; the code writes
    # "Cargando..." along the bottom.
    rows = canvas(128, 128, 1)
    rect(rows, 8, 8, 112, 104, 0)
    for row in range(5):
        for col in range(row + 1):
            disc(rows, 64 + col * 9 - row * 4.5, 24 + row * 8, 4, 4 if (row, col) == (2, 1) else 2 + (row + col) % 2)
    disc(rows, 64, 92, 4, 5)
    write('title.png', png(rows, [0x00A080, 0x804020, 0xFF0000, 0xFFFF00, 0x000000, 0xFFFFFF]))


if __name__ == '__main__':
    splash_and_title()
