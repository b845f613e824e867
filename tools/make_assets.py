#!/usr/bin/env python3
"""Writes the game's placeholder art and data files into src/main/resources.

Run from the project root: python3 tools/make_assets.py
The art is plain placeholder art: flat shapes in plain colours. Data files are little-endian, in
the formats set down in Pool.java.
"""
import math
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


def ints(values):
    return struct.pack('<%dI' % len(values), *[v & 0xFFFFFFFF for v in values])


def shorts(values):
    return struct.pack('<%dH' % len(values), *[v & 0xFFFF for v in values])


def palette_patches(image, palettes):
    """A palette patch file for copyChunk: the offset of the PNG's PLTE data, the length of a chunk,
    then for each palette its data and the CRC that keeps the patched PNG valid."""
    offset = image.index(b'PLTE') + 4
    chunks = [b''.join(struct.pack('>I', c)[1:] for c in pal) for pal in palettes]
    chunks = [c + struct.pack('>I', zlib.crc32(b'PLTE' + c)) for c in chunks]
    return ints([offset, len(chunks[0])]) + b''.join(chunks)


def sprite_sheet(frames):
    """Lays frames (rows of indices) out in rows of at most 255 pixels; returns the sheet and their
    4-byte records (clip width, clip height, x and y in the sheet)."""
    places, x, y, line = [], 0, 0, 0
    for f in frames:
        if x + len(f[0]) > 255:
            x, y, line = 0, y + line, 0
        places.append((x, y))
        x, line = x + len(f[0]), max(line, len(f))
    rows = canvas(max(px + len(f[0]) for f, (px, py) in zip(frames, places)), y + line)
    records = b''
    for f, (px, py) in zip(frames, places):
        for j, row in enumerate(f):
            rows[py + j][px:px + len(row)] = row
        records += bytes([len(f[0]), len(f), px, py])
    return rows, records


def mesh(vertices, faces, colors):
    """A mesh as renderTriangles reads it: offsets of the header, vertices, faces and colours, then
    the header (vertex and face counts) and the blocks. Face vertex numbers are multiplied by 3."""
    header = 4
    verts = header + 2
    tris = verts + 3 * len(vertices)
    cols = tris + 3 * len(faces)
    return ints([header, verts, tris, cols, len(vertices), len(faces)] + [c for v in vertices for c in v]
                + [3 * i for f in faces for i in f] + [0xFF000000 | c for c in colors])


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


def tables():
    # /sintab.bin: sin(2 pi a / 512) * 65536 for a = 0..511.
    write('sintab.bin', ints([int(round(math.sin(2 * math.pi * a / 512) * 65536)) for a in range(512)]))
    # /atan.bin for angleOf: phi(i) is the angle of a ratio i / 128 (a step of the table covers the
    # ratios up to (i + 1) / 128, so it is taken at the middle); segment q >> 7 turns phi into the
    # angle by the signs of dx and dy and the swap of the axes.
    phi = [int(round(math.atan((i + 0.5) / 128) * 256 / math.pi)) for i in range(128)]
    pairs = [0, 1, 128, -1, 256, -1, 128, 1, 0, -1, 384, 1, 256, 1, 384, -1]
    bits = [0] * 8
    for i in range(127):
        if phi[i + 1] > phi[i]:
            bits[i >> 4] |= 1 << (15 - (i & 15))
    diagonals = [64, 64, 192, 192, 448, 448, 320, 320]
    write('atan.bin', shorts(pairs + bits + diagonals))


CLOTH = [0x00A080, 0x3070A0, 0x9070A0, 0xC00000]


def table():
    """/pooltable.bin and /tc0..3.bin. The cloth lies at z = -6 (the balls' centres are at z = 0)
    inside the cushion faces at x +-100, y +-200; the rails stand to z = 0 around it, with gaps for
    the six pockets, and drop to z = -16 outside. Faces are wound counter-clockwise seen from
    outside and drawn in order: cloth, pocket holes, then the rails' inner faces, tops, outer faces
    and ends, so that what is nearer is drawn later from every camera above the table."""
    vertices, faces, colors = [], [], []

    def quad(corners, color):
        n = len(vertices)
        vertices.extend(corners)
        faces.extend([(n, n + 1, n + 2), (n, n + 2, n + 3)])
        colors.extend([color, color])

    quad([(-100, -200, -6), (100, -200, -6), (100, 200, -6), (-100, 200, -6)], CLOTH[0])
    holes = [(88, 116, 188, 216), (100, 116, -9, 9), (88, 116, -216, -188)]
    for x0, x1, y0, y1 in holes + [(-x1, -x0, y0, y1) for x0, x1, y0, y1 in holes]:
        quad([(x0, y0, -6), (x1, y0, -6), (x1, y1, -6), (x0, y1, -6)], 0x000000)
    # Rails as (x0, x1, y0, y1, inner side): x0 < x1, y0 < y1 in plan.
    rails = [(100, 116, 9, 188, '-x'), (100, 116, -188, -9, '-x'), (-116, -100, 9, 188, '+x'),
             (-116, -100, -188, -9, '+x'), (-88, 88, 200, 216, '-y'), (-88, 88, -216, -200, '+y')]
    top, low, bottom = 0, -6, -16
    groups = [[], [], [], []]
    for x0, x1, y0, y1, inner in rails:
        # Each face as four corners counter-clockwise seen from outside the rail.
        sides = {'-x': [(x0, y1, low), (x0, y0, low), (x0, y0, top), (x0, y1, top)],
                 '+x': [(x1, y0, low), (x1, y1, low), (x1, y1, top), (x1, y0, top)],
                 '-y': [(x0, y0, low), (x1, y0, low), (x1, y0, top), (x0, y0, top)],
                 '+y': [(x1, y1, low), (x0, y1, low), (x0, y1, top), (x1, y1, top)]}
        outer = {'-x': '+x', '+x': '-x', '-y': '+y', '+y': '-y'}[inner]
        ends = [k for k in sides if k not in (inner, outer)]
        groups[0].append((sides[inner], 0x6A3418))
        groups[1].append(([(x0, y0, top), (x1, y0, top), (x1, y1, top), (x0, y1, top)], 0x8A4A20))
        groups[2].append(([(x, y, bottom if z == low else z) for x, y, z in sides[outer]], 0x4A2410))
        for e in ends:
            groups[3].append((sides[e], 0x5A2C14))
    for group in groups:
        for corners, color in group:
            quad(corners, color)
    write('pooltable.bin', mesh(vertices, faces, colors))
    for v, cloth in enumerate(CLOTH):
        write('tc%d.bin' % v, ints([0xFF000000 | cloth] * 2 + [0xFF000000 | c for c in colors[2:]]))
    # /cue.bin: the cue behind the cue ball, its +y toward the camera: a white tip, then the shaft
    # rising to its butt.
    write('cue.bin', mesh([(-1, 8, 0), (1, 8, 0), (1, 12, 1), (-1, 12, 1), (3, 110, 14), (-3, 110, 14)],
                          [(0, 1, 2), (0, 2, 3), (3, 2, 4), (3, 4, 5)], [0xF0F0F0, 0xF0F0F0, 0xC89650, 0xC89650]))


BALLS = {'red': 0xE00000, 'blue': 0x2040E0, 'yellow': 0xF0D000, 'white': 0xFFFFFF, 'black': 0x101010}


def sprites():
    # Ball sheets: a disc for each size 24 down to 1, and their records in /ball.bin.
    frames = []
    for size in range(24, 0, -1):
        f = canvas(size, size)
        disc(f, size / 2.0, size / 2.0, size / 2.0, 1)
        frames.append(f)
    rows, records = sprite_sheet(frames)
    for name, color in BALLS.items():
        write(name + '.png', png(rows, [0, color], 1, [0]))
    write('ball.bin', records)
    write('cueball.png', png(frames[0], [0, BALLS['white']], 1, [0]))
    # Shadows: a flat ellipse for each size 24 down to 8, a third as high as wide, darker than the
    # cloth of each variant (palette patches in /shadpals.bin).
    frames = []
    for size in range(24, 7, -1):
        f = canvas(size, max(size // 3, 2))
        for j in range(len(f)):
            for i in range(size):
                if ((i + 0.5) / size - 0.5) ** 2 + ((j + 0.5) / len(f) - 0.5) ** 2 <= 0.25:
                    f[j][i] = 1
        frames.append(f)
    rows, records = sprite_sheet(frames)
    shades = [[0, (c >> 17 & 0x7F) << 16 | (c >> 9 & 0x7F) << 8 | (c >> 1 & 0x7F)] for c in CLOTH]
    image = png(rows, shades[0], 1, [0])
    write('shadow.png', image)
    write('shadow.bin', records)
    write('shadpals.bin', palette_patches(image, shades))
    # Top bar icons: player marks 1 and 2, turn arrows left and right, group marks for the reds
    # (blues with the red cloth), the yellows and the free shot after a foul.
    one = ['....##......', '...###......', '....##......', '....##......', '....##......', '....##......',
           '...####.....', '............']
    two = ['...####.....', '..##..##....', '......##....', '.....##.....', '....##......', '...##.......',
           '..######....', '............']
    left = ['...#...', '..##...', '.######', '#######', '.######', '..##...', '...#...', '.......']

    def mark(lines, v):
        return [[v if ch == '#' else 0 for ch in line] for line in lines]

    def ball(v):
        f = canvas(8, 8)
        disc(f, 4, 4, 4, 2)
        disc(f, 4, 4, 3, v)
        return f
    frames = [mark(one, 1), mark(two, 1), mark(left, 6), [line[::-1] for line in mark(left, 6)],
              ball(3), ball(4), ball(1)]
    rows, records = sprite_sheet(frames)
    icons = [[0, 0xFFFFFF, 0x000000, BALLS['red'], BALLS['yellow'], 0x808080, 0xFFA000]]
    icons.append([BALLS['blue'] if c == BALLS['red'] else c for c in icons[0]])
    image = png(rows, icons[0], 4, [0])
    write('icons.png', image)
    write('icons.bin', records)
    write('iconspal.bin', palette_patches(image, icons))
    # The power panel's cue: a white tip and a wooden shaft, 4 pixels wide.
    rows = canvas(4, 80, 2)
    rect(rows, 0, 0, 4, 4, 1)
    write('cue.png', png(rows, [0, 0xF0F0F0, 0xC89650], 2, [0]))
    # Soft-key marks while aiming: a round select mark (left) and three bars for the menu (right).
    rows = canvas(9, 9)
    disc(rows, 4.5, 4.5, 4.5, 1)
    disc(rows, 4.5, 4.5, 2, 2)
    write('gs.png', png(rows, [0, 0xFFFFFF, 0x00A000], 2, [0]))
    rows = canvas(9, 9)
    for y in (1, 4, 7):
        rect(rows, 0, y, 9, 2, 1)
    write('gm.png', png(rows, [0, 0xFFFFFF], 1, [0]))
    # Panel labels: a ball with an off-centre dot (spin), a rising wedge each side of the cue (power).
    rows = canvas(26, 12)
    disc(rows, 13, 6, 6, 1)
    disc(rows, 15.5, 3.5, 1.5, 2)
    write('spin.png', png(rows, [0, 0xFFFFFF, 0xFF0000], 2, [0]))
    rows = canvas(28, 8)
    for i in range(9):
        rect(rows, 1 + i, 7 - i * 7 // 8, 1, i * 7 // 8 + 1, 1)
        rect(rows, 26 - i, 7 - i * 7 // 8, 1, i * 7 // 8 + 1, 1)
    write('power.png', png(rows, [0, 0xFFFFFF], 1, [0]))


if __name__ == '__main__':
    splash_and_title()
    tables()
    table()
    sprites()
