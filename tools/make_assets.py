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


def rgb(palette):
    """A palette's bytes as PLTE holds them: three a colour."""
    return b''.join(struct.pack('>I', c)[1:] for c in palette)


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
    data += chunk(b'PLTE', rgb(palette))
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
    chunks = [rgb(pal) + struct.pack('>I', zlib.crc32(b'PLTE' + rgb(pal))) for pal in palettes]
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


# The twelve challenges, in table units (x +-94, y +-194, the cue ball first), each a list of
# (x, y, type): 0 red, 1 yellow, 2 the cue ball, 3 the black. What each asks (rackSides, parTable in
# Pool.java) is in its comment; the menu's texts 32..43 tell the player.
RACK = [(col * 13 - row * 6, 100 + row * 13) for row in range(5) for col in range(row + 1)]
CHALLENGES = [
    # 0, every ball then the black, 12 shots: four balls each in line with a pocket.
    [(0, 0, 2), (50, 0, 0), (-30, 0, 1), (36, 96, 0), (-30, 138, 3)],
    # 1, the reds, 6 shots: two reds by the pockets, the yellows to keep off.
    [(0, -120, 2), (60, -20, 0), (-70, 150, 0), (0, 100, 3), (-60, -40, 1), (40, 150, 1)],
    # 2, the yellows, 4 shots: a cut to a far pocket, a red near the line.
    [(-50, -100, 2), (70, 60, 1), (-20, 150, 3), (10, -20, 0)],
    # 3, the yellows, 4 shots: a yellow against the cushion, the black at the near end.
    [(0, 0, 2), (88, 120, 1), (-80, -150, 3), (60, 60, 0)],
    # 4, the yellows, 15 shots: four yellows among three reds.
    [(0, -150, 2), (-60, -60, 1), (50, 20, 1), (-40, 90, 1), (70, 160, 1), (0, -20, 0), (-70, 40, 0),
     (30, 120, 0), (0, 170, 3)],
    # 5, the reds, 15 shots: four reds, each with a yellow in the way.
    [(0, -160, 2), (-50, -40, 0), (-40, -70, 1), (50, 50, 0), (40, 20, 1), (-60, 120, 0), (-45, 95, 1),
     (70, 150, 0), (55, 125, 1), (0, 60, 3)],
    # 6, every ball then the black, 20 shots: a cluster in the middle of the table.
    [(0, -150, 2), (0, 0, 0), (-7, 12, 1), (7, 12, 0), (-14, 24, 1), (0, 24, 3), (14, 24, 1), (-7, 36, 0),
     (7, 36, 1)],
    # 7, the reds, 15 shots: reds and yellows in two clusters.
    [(0, -150, 2), (-40, 60, 0), (-53, 60, 1), (-46, 72, 0), (-33, 72, 1), (40, 110, 0), (53, 110, 1),
     (46, 122, 0), (33, 122, 1), (0, 170, 3)],
    # 8, the reds, 10 shots: three reds along the cushions, yellows beside them.
    [(0, -100, 2), (-88, 60, 0), (-88, 73, 1), (88, -60, 0), (88, -73, 1), (30, 188, 0), (43, 188, 1),
     (0, 40, 3)],
    # 9, the yellows, 20 shots: five yellows behind a wall of reds.
    [(0, -150, 2), (-40, 0, 0), (-20, 0, 0), (0, 0, 0), (20, 0, 0), (40, 0, 0), (-60, 80, 1), (-20, 120, 1),
     (20, 60, 1), (60, 130, 1), (0, 170, 1), (-80, 170, 3)],
    # 10, the reds, 30 shots: a table as after a break, seven reds among seven yellows.
    [(0, -152, 2), (-70, -100, 0), (30, -60, 0), (80, 40, 0), (-20, 80, 0), (60, 150, 0), (-80, 170, 0),
     (10, 180, 0), (-40, -20, 1), (50, -120, 1), (-60, 40, 1), (20, 20, 1), (-30, 140, 1), (80, -170, 1),
     (40, 100, 1), (0, 120, 3)],
    # 11, every ball then the black, 24 shots: a full rack.
    [(0, -152, 2)] + [(x, y, t) for (x, y), t in zip(RACK, [0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0])],
]


def challenges():
    """/chal.bin: 12 offsets, then for each challenge a count and (x, y, type) triples in 0..200
    and 0..400."""
    data = []
    offsets = []
    for balls in CHALLENGES:
        for i, (x, y, t) in enumerate(balls):
            assert abs(x) <= 94 and abs(y) <= 194 and not (abs(x) > 88 and abs(y) > 188), (balls, x, y)
            assert all((x - u) ** 2 + (y - v) ** 2 >= 144 for u, v, _ in balls[:i]), (balls, x, y)
        offsets.append(12 + len(data))
        # Stored mirrored in y: a challenge starts aiming toward -y, so the cue ball goes to +y.
        data += [len(balls)] + [c for x, y, t in balls for c in (x + 100, 200 - y, t)]
    write('chal.bin', ints(offsets + data))


# The menu's words. Texts 0..43 and groups 2..5 have numbers that Pool.java fixes; the others are
# the pages' own. No text holds a newline: the menu wraps at spaces.
TEXTS = {
    0: 'Elegir', 1: 'Atrás', 2: 'Aceptar', 3: 'Jugar', 4: 'Desafíos', 5: 'Opciones', 6: 'Ayuda',
    7: 'Acerca de', 8: 'Salir', 9: 'Sí', 10: 'No', 11: 'Seguir', 12: 'Empezar', 13: 'Contra la máquina',
    14: 'Dos jugadores', 15: 'Práctica', 16: 'Sonido', 17: 'Vibración', 18: 'Color de la mesa',
    19: 'Elige mesa', 20: '',
    21: 'Mete las bolas de tu grupo, rojas o amarillas, y luego la negra. El grupo es del primero '
        'que mete una bola de color. En la salida, si no metes, cuatro bolas deben tocar banda. Es '
        'falta no tocar bola, tocar primero una ajena, meter una ajena o meter la blanca: el rival '
        'tira dos veces, y con la blanca dentro coloca la bola detrás de la línea. Meter la negra '
        'antes de tiempo o con falta pierde. Izquierda y derecha apuntan. Arriba y abajo cambian la '
        'cámara. 5 o la tecla izquierda: efecto, otra vez potencia, otra vez empieza a cargar y la '
        'última tira. Tecla derecha: pausa.',
    22: 'Billar para teléfonos de pantalla 128 x 128. Ocho mesas contra la máquina, dos jugadores, '
        'doce desafíos y práctica. Versión 1.0.',
    23: 'Mejor:', 24: 'Desafío fallado', 25: '¡Conseguido!', 26: 'Desafío superado', 27: '¿Otra vez?',
    32: 'Mete las tres bolas y luego la negra. 12 tiros.',
    33: 'Mete las dos rojas y luego la negra. 6 tiros.',
    34: 'Un corte: mete la amarilla y la negra. 4 tiros.',
    35: 'Amarilla en la banda: métela y la negra. 4 tiros.',
    36: 'Mete las cuatro amarillas y la negra. 15 tiros.',
    37: 'Rojas tapadas: mete las cuatro y la negra. 15 tiros.',
    38: 'Abre el grupo y mete todas, la negra la última. 20 tiros.',
    39: 'Dos grupos: mete las cuatro rojas y la negra. 15 tiros.',
    40: 'Rojas en las bandas: mete las tres y la negra. 10 tiros.',
    41: 'Tras el muro rojo: cinco amarillas y la negra. 20 tiros.',
    42: 'Mesa abierta: mete las siete rojas y la negra. 30 tiros.',
    43: 'Triángulo entero: todas y luego la negra. 24 tiros.',
}
GROUPS = {
    0: ['Bar', 'Club', 'Salón', 'Casino', 'Torneo', 'Liga', 'Campeonato', 'Maestros'],
    1: ['Verde', 'Azul', 'Morado', 'Rojo', 'Al azar'],
    2: ['Primeros pasos', 'Solo rojas', 'El corte', 'En la banda', 'Amarillas', 'Obstáculos', 'Racimo',
        'Dos grupos', 'Bandas', 'El muro', 'Mesa abierta', 'La gran final'],
    3: ['Continuar', 'Estadísticas', 'Reiniciar', 'Desafío', 'Salir'],
    4: ['¡Falta!', 'Fin de la partida', 'Gana el jugador 1', 'Gana el jugador 2', 'Jugador 1', 'Jugador 2',
        'empieza', 'empieza', '¿Salir de la partida?', 'Turno del jugador 1', 'Turno del jugador 2',
        'Mala salida', 'Elige tu grupo', 'Rojas', 'Amarillas', 'Azules'],
    5: ['Tiros', 'Turnos con bola', '% de acierto', 'Bolas metidas', 'Faltas', 'Mejor serie'],
}
# Section lists: (background or -1, text colour, selected colour, anchor, font, x, y, width, height).
TITLE = (-1, 0xFFFFFF, 0xFFFFFF, 17, 0, 0, 1, 128, 15)
SECTIONS = [
    [TITLE, (-1, 0xD0F0D0, 0xFFFF00, 17, 0, 0, 17, 128, 95)],
    [TITLE, (-1, 0xFFFFFF, 0xFFFFFF, 20, 0, 2, 17, 124, 95)],
    [TITLE, (-1, 0xFFFFFF, 0xFFFFFF, 17, 0, 0, 18, 128, 58), (-1, 0xD0F0D0, 0xFFFF00, 17, 0, 0, 82, 128, 30)],
    [TITLE, (-1, 0xFFFFFF, 0xFFFFFF, 17, 0, 0, 18, 128, 52), (-1, 0xD0F0D0, 0xFFFF00, 17, 0, 0, 78, 128, 34)],
]
# Pages: section list, section of the rows, items per section as (text, type, image, action), rows
# as (text, type, group or page, action), left and right soft keys (text -1: none; type 8: the
# selected row; type 3: a link; type -1: nothing).
NONE = (-1, -1, 0, 0)
PAGES = [
    # 0, main: the key sequence up up left right down up unlocks everything.
    (0, 1, [[(20, 2, 0, 0)]], [(3, 3, 1, 0), (4, 3, 5, 2), (5, 3, 3, 0), (6, 3, 4, 0), (7, 3, 6, 0), (8, 0, 0, 6)],
     (0, 8, 0, 0), NONE),
    # 1, play.
    (0, 1, [[(3, 0, 0, 0)]], [(13, 3, 2, 0), (14, 0, 0, 1), (15, 0, 0, 3), (1, 3, 0, 0)], (0, 8, 0, 0), (1, 3, 0, 0)),
    # 2, table select: left and right change the table and its preview.
    (2, 2, [[(19, 0, 0, 0)], [(20, 0, 0, 4)]], [(19, 9, 0, 5)], (3, 8, 0, 0), (1, 3, 1, 0)),
    # 3, options: leaving through the back link saves them.
    (0, 1, [[(5, 0, 0, 0)]], [(16, 7, 0, 0), (17, 7, 0, 0), (18, 4, 1, 0)], (0, 8, 0, 0), (1, 3, 0, 0)),
    # 4, help.
    (1, 1, [[(6, 0, 0, 0)], [(21, 1, 0, 0)]], [], NONE, (1, 3, 0, 0)),
    # 5, challenge list: as far as the highest challenge reached.
    (3, 2, [[(4, 0, 0, 0)], [(20, 0, 1, 7)]], [(4, 9, 2, 8)], (3, 0, 0, 2), (1, 3, 0, 0)),
    # 6, about.
    (1, 1, [[(7, 0, 0, 0)], [(22, 1, 0, 0)]], [], NONE, (1, 3, 0, 0)),
]


def menu():
    """/menu.bin: the entry count and (index, offset) pairs, then the texts (0), groups (1), pages (2)
    and section lists (4), each an int count and that many offsets."""
    texts = [TEXTS.get(i, '') for i in range(max(TEXTS) + 1)]
    for g in GROUPS.values():
        for t in g:
            if t not in texts:
                texts.append(t)
    data = bytearray(36)
    struct.pack_into('<9i', data, 0, 4, 0, 0, 1, 0, 2, 0, 4, 0)

    def put(block):
        start = len(data)
        data.extend(block)
        return start

    def offsets_table(slot, parts):
        # A table's count and offsets, then its parts; returns where they went and the table.
        base = put(ints([len(parts)] + [0] * len(parts)))
        struct.pack_into('<i', data, 8 + 8 * slot, base)
        return [put(part) for part in parts], base

    text_at, base = offsets_table(0, [struct.pack('<H', len(t)) + t.encode('latin-1') for t in texts])
    struct.pack_into('<%di' % len(texts), data, base + 4, *text_at)
    group_parts = [ints([len(GROUPS.get(i, []))] + [0] * len(GROUPS.get(i, []))) for i in range(6)]
    group_at, base = offsets_table(1, group_parts)
    struct.pack_into('<6i', data, base + 4, *group_at)
    for i in range(6):
        g = GROUPS.get(i, [])
        struct.pack_into('<%di' % len(g), data, group_at[i] + 4, *[text_at[texts.index(t)] for t in g])
    pages = []
    for lst, active, items, rows, left, right in PAGES:
        counts = [len(s) for s in items] + [0] * (4 - len(items))
        flat = [i for s in items for i in s]
        record = bytes([len(flat), len(rows), lst, active, 0, 0] + counts)
        for entry in [left, right] + flat + rows:
            record += bytes(v & 255 for v in entry)
        pages.append(record)
    page_at, base = offsets_table(2, pages)
    struct.pack_into('<%di' % len(pages), data, base + 4, *page_at)
    lists = [ints([len(l)]) + b''.join(ints(s[:3]) + bytes(s[3:]) for s in l) for l in SECTIONS]
    list_at, base = offsets_table(3, lists)
    struct.pack_into('<%di' % len(lists), data, base + 4, *list_at)
    assert len(data) <= 4672, len(data)
    write('menu.bin', bytes(data))


def menu_images():
    # /mbg.png: the menu's background, a cloth with wooden bars for the title and the soft keys.
    rows = canvas(128, 128)
    rect(rows, 0, 0, 128, 16, 1)
    rect(rows, 0, 113, 128, 15, 1)
    write('mbg.png', png(rows, [0x005A48, 0x6A3418], 1))
    # /mcb.png: the check box, unchecked and checked, then both highlighted.
    rows = canvas(40, 10)
    for frame in range(4):
        x = frame * 10
        rect(rows, x, 0, 10, 10, 2 if frame >= 2 else 1)
        rect(rows, x + 1, 1, 8, 8, 0)
        if frame & 1:
            rect(rows, x + 3, 3, 4, 4, 3)
    write('mcb.png', png(rows, [0x003028, 0xFFFFFF, 0xFFFF00, 0xFF4040], 2))
    # /mys.png: more text below.
    rows = [[1 if abs(i - 4) <= 4 - j else 0 for i in range(9)] for j in range(5)]
    write('mys.png', png(rows, [0, 0xFFFFFF], 1, [0]))
    # /mlo.png: the main page's heading, three balls.
    rows = canvas(40, 14)
    for i, v in enumerate([1, 2, 3]):
        disc(rows, 8 + 12 * i, 7, 6, v)
    write('mlo.png', png(rows, [0, BALLS['red'], BALLS['yellow'], BALLS['black']], 2, [0]))
    # /mtable.png: the table seen from above, its long axis across, the cloth 86 x 40 inside the
    # rails, where the challenge list draws the balls.
    rows = canvas(96, 50, 1)
    rect(rows, 5, 5, 86, 40, 0)
    for x, y in [(3, 3), (46, 2), (90, 3), (3, 45), (46, 46), (90, 45)]:
        rect(rows, x, y, 3, 2, 2)
    write('mtable.png', png(rows, [CLOTH[0], 0x6A3418, 0x000000], 2))
    # /01.png../08.png: the table previews, a table on a floor of its own colour with as many balls
    # as its number; /0Npal.bin chunk 0 greys the palette for the locked look.
    floors = [0x806040, 0x405080, 0x804060, 0x408060, 0x806020, 0x603080, 0x206080, 0x802020]
    for n in range(8):
        rows = canvas(96, 56, 0)
        rect(rows, 4, 6, 88, 44, 1)
        rect(rows, 9, 11, 78, 34, 2)
        for i in range(n + 1):
            disc(rows, 16 + i * 9, 28, 3.5, 3 + i % 2)
        colors = [floors[n], 0x6A3418, CLOTH[0], BALLS['red'], BALLS['yellow']]
        grey = [(lambda l: l << 16 | l << 8 | l)(((c >> 16) * 30 + (c >> 8 & 255) * 59 + (c & 255) * 11) // 100)
                for c in colors]
        image = png(rows, colors, 4)
        write('0%d.png' % (n + 1), image)
        write('0%dpal.bin' % (n + 1), palette_patches(image, [grey]))


if __name__ == '__main__':
    challenges()
    menu()
    menu_images()
    splash_and_title()
    tables()
    table()
    sprites()
