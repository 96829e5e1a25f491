#!/usr/bin/env python3
# make_resources.py - writes the game's binary resources into src/main/resources (run from the
# repo root: python3 tools/make_resources.py). Standard library only.
#
# Files (names as GameCanvas opens them, no extension): cm (title sheet, font, HUD sheet, texts
# 1000-1086), sp (menu/splash sheet), sound (12 MIDI tracks), phy (collision table), spr (sprite
# pack, one sheet per code 0..63), t0 (tile sheet), lv1..lv7 (levels), lv8 (end credits), minigame
# (pipe puzzle sheet, texts 2000-2016).
#
# ALL ART IS BLANK PLACEHOLDER ART: plain coloured boxes and tiles, plus a hand-made 5x7 bitmap
# font and digits so that text is readable. Levels are simple maps: hero spawn, exit zone and the
# level objects (pickups, checkpoint, sign, monsters, rope, platform, door, hazard, a cutscene).
#
# Byte layouts follow the readers: SpriteSheet.parse, GameCanvas.advanceLoad, readByteArrays,
# loadSounds (see shared/design/resources.md).
import os
import struct
import unicodedata

OUT = os.path.join('src', 'main', 'resources')


def u8(v): return struct.pack('<B', v & 255)
def s8(v): return struct.pack('<b', v)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def s16(v): return struct.pack('<h', v)
def le32(v): return struct.pack('<I', v & 0xFFFFFFFF)
def be32(v): return struct.pack('>i', v)
def utf(s): return struct.pack('>H', len(s)) + s.encode('ascii')          # DataInput.readUTF


# ---------------------------------------------------------------- sprite sheets
class Sheet:
    """SpriteSheet.parse layout with flags 0x01000000: ARGB8888 palettes, raw 8-bit pixels.
    module = bitmap (w*h <= 2500); frame = parts (module, dx, dy, flip bits) + box (x, y, w, h:
    bounds, w is also the text/digit advance); animation = entries (frame, ticks; 0 = hold)."""

    def __init__(self):
        self.mods, self.parts, self.frames, self.entries, self.anims = [], [], [], [], []

    def module(self, w, h, px):
        assert w * h <= 2500 and len(px) == w * h
        self.mods.append((w, h, bytes(px)))
        return len(self.mods) - 1

    def frame(self, parts, box=None):
        if box is None:   # bounding box of the parts
            xs = [(dx, dx + self.mods[m][0]) for m, dx, dy, f in parts] or [(0, 0)]
            ys = [(dy, dy + self.mods[m][1]) for m, dx, dy, f in parts] or [(0, 0)]
            x0, y0 = min(a for a, b in xs), min(a for a, b in ys)
            box = (x0, y0, max(b for a, b in xs) - x0, max(b for a, b in ys) - y0)
        self.frames.append((len(parts), len(self.parts), box))
        self.parts += parts
        return len(self.frames) - 1

    def anim(self, entries):
        self.anims.append((len(entries), len(self.entries)))
        self.entries += entries
        return len(self.anims) - 1

    def build(self, sets):
        """sets: palette sets ("colour variants", picked by paletteSet), equal-length ARGB lists."""
        b = s16(0x03DF) + le32(0x01000000) + u16(len(self.mods))
        b += b''.join(u8(w) + u8(h) for w, h, _ in self.mods)
        b += u16(len(self.parts)) + b''.join(
            u8(m) + s8(dx) + s8(dy) + u8(f | (m >> 8) << 6) for m, dx, dy, f in self.parts)
        b += u16(len(self.frames)) + b''.join(u8(n) + u8(0) + s16(p) for n, p, _ in self.frames)
        b += b''.join(s8(x) + s8(y) + u8(w) + u8(h) for _, _, (x, y, w, h) in self.frames)
        b += u16(len(self.entries)) + b''.join(
            u8(f) + u8(t) + s8(0) + s8(0) + u8((f >> 8) << 6) for f, t in self.entries)
        b += u16(len(self.anims)) + b''.join(u8(n) + u8(0) + s16(p) for n, p in self.anims)
        b += s16(-30584) + u8(len(sets)) + u8(len(sets[0])) + b''.join(le32(c) for s in sets for c in s)
        return b + s16(22018) + b''.join(u16(len(px)) + px for _, _, px in self.mods)


def box(w, h, fill, border=None):
    """w x h pixels of colour index fill, with an optional 1-pixel border of another index."""
    edge = lambda x, y: border is not None and (x in (0, w - 1) or y in (0, h - 1))
    return [border if edge(x, y) else fill for y in range(h) for x in range(w)]


def boxmod(sh, w, h, fill, border=None): return sh.module(w, h, box(w, h, fill, border))


def tiled(m, w, h, cols, rows, x0, y0):
    """Parts covering cols x rows copies of module m (w x h) from (x0, y0)."""
    return [(m, x0 + w * i, y0 + h * j, 0) for j in range(rows) for i in range(cols)]


def triangle(w, h, fill, down=False):
    """Right-pointing (or downward) solid triangle."""
    if down:
        return [fill if abs(x - w // 2) <= (h - 1 - y) else 0 for y in range(h) for x in range(w)]
    return [fill if x <= min(y, h - 1 - y) else 0 for y in range(h) for x in range(w)]


# 5x7 glyphs for ASCII 33..126: 7 rows per glyph, each a base-32 digit of 5 bits (bit 4 = left).
GLYPHS = (
    '4444404aaa0000aavavaa4fke5u4op248j3cik8lid44800002488842842224804lel40044v4400000c48'
    '000v00000000cc122488gehjlphe4c4444eeh1248vv2421he26aiv22vgu11he68guhhev124888ehhehhe'
    'ehhf12c0cc0cc00cc0c48248g84200v0v008421248eh12404eh1dlleehhvhhhuhhuhhuehggghesihhhis'
    'vgguggvvggugggehgnhhfhhhvhhhe44444e72222ichikokihggggggvhrllhhhhhpljhhehhhhheuhhuggg'
    'ehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahhhhha444v1248gve88888eg884221'
    'e22222e4ah0000000000v842000000e1fhfggmphhu00egghe11djhhf00ehvge698s8880fhhf1eggmphhh'
    '40c444e20622icggikokic44444e00qllhh00mphhh00ehhhe00uhugg00djf1100mpggg00ege1u88s8896'
    '00hhhjd00hhha400hhlla00ha4ah00hhf1e00v248v244844244444448442448008l200')


def glyph(c, fill, line):
    """7 x 9 module: the 5x7 glyph of character c in colour fill with a 1-pixel outline in line,
    so the text reads on light and dark backgrounds alike."""
    rows = [int(d, 32) for d in GLYPHS[(ord(c) - 33) * 7:(ord(c) - 32) * 7]]
    on = lambda x, y: 0 <= x < 5 and 0 <= y < 7 and rows[y] >> (4 - x) & 1
    return [fill if on(x - 1, y - 1) else line if any(on(x - 1 + i, y - 1 + j)
            for i in (-1, 0, 1) for j in (-1, 0, 1)) else 0 for y in range(9) for x in range(7)]


# Shared UI palette: index -> ARGB.
T, W, K, HUD, OR, YE, GR, GN, RD, BL, BR, DT, CY, NV = range(14)
UI = [0, 0xFFFFFFFF, 0xFF000000, 0xFF303848, 0xFFFA6D2B, 0xFFFFE040, 0xFF808080, 0xFF40C040,
      0xFFE03030, 0xFF3060D0, 0xFF6B4A2B, 0xFF104050, 0xFF40C0FF, 0xFF202838]


def title_sheet():
    """/cm sheet A: boot logo. Anim 1 grows a box and ends (the boot waits for that), anim 0 holds
    it, anim 2 is the second logo (screen 26). Origin = box centre."""
    sh = Sheet()
    for n, c in ((16, BL), (32, BL), (48, BL), (48, OR)):
        sh.frame([(boxmod(sh, n, n, c, W), -n // 2, -n // 2, 0)])
    sh.anim([(2, 0)])
    sh.anim([(0, 4), (1, 4), (2, 8)])
    sh.anim([(3, 0)])
    return sh.build([UI])


# Font colour sets (font.paletteSet): [transparent, fill, outline].
FONT_SETS = [
    (0xFFFFFFFF, 0xFF000000),   # 0 white, black outline: default (menus, soft keys, black and white screens)
    (0xFF000000, 0xFFFFFFFF),   # 1 black, white outline
    (0xFFFFE040, 0xFF000000),   # 2 yellow: high-score title and scores
    (0xFFFF9020, 0xFF000000),   # 3 orange: selected menu row, checkpoint notice, hard-mode text
    (0xFFFF5050, 0xFF000000),   # 4 red
    (0xFF000000, 0xFFD0D0D0),   # 5 black, light outline: texts on white (sound question, screen 27)
    (0xFFC0C0C0, 0xFF000000),   # 6 light grey \
    (0xFF909090, 0xFF000000),   # 7 grey        > dialogue fade-in 8, 7, 6, then 0
    (0xFF606060, 0xFF000000),   # 8 dark grey  /
    (0xFF60FF60, 0xFF000000),   # 9 green
]


def font_sheet():
    """/cm sheet B: 256 frames by Latin-1 code; 94 glyph modules (module 0 = '!', 9 high = line
    height); advance 6; frame 32 = space (width 4, line step 9); accented letters use the plain
    letter; codes without a glyph draw nothing."""
    sh = Sheet()
    for c in range(33, 127):
        sh.module(7, 9, glyph(chr(c), 1, 2))
    for c in range(256):
        base = unicodedata.normalize('NFD', chr(c))[0] if c >= 192 else chr(c)
        code = ord(base) if 33 <= ord(base) <= 126 else 0
        sh.frame([(code - 33, -1, -1, 0)] if code else [], (0, 0, 4, 9) if c == 32 else (0, 0, 6, 9))
    return sh.build([[0, f, o] for f, o in FONT_SETS])


def hud_sheet():
    """/cm sheet C (HUD, menu cursor, help arrows, gauges). Frames: 0 gauge rails, 1 HUD strip
    (176x39 from 38 above the origin), 2 empty, 3..12 digits 0-9 (drawn above the origin, advance 6),
    13 empty, 14 pause icon, 15/16 cursor, 17 help arrows, 18 'more' arrow, 19 side gauge, 20 its
    marker. Animations 0..26: 3/4 more-prompt, 11/18 HUD strip, 19 help arrows, 20 cursor, 25/26
    side gauge, others empty."""
    sh = Sheet()
    rail = boxmod(sh, 1, 72, W)
    strip = boxmod(sh, 44, 39, HUD)
    digits = [sh.module(7, 9, glyph(str(d), YE, K)) for d in range(10)]
    pause = sh.module(9, 9, [W if x in (2, 3, 5, 6) and 1 <= y <= 7 else 0 for y in range(9) for x in range(9)])
    tri = sh.module(4, 7, triangle(4, 7, OR))
    down = sh.module(7, 4, triangle(7, 4, W, True))
    gauge = boxmod(sh, 6, 110, GR, W)
    mark = boxmod(sh, 10, 4, OR)
    sh.frame([(rail, -1, 0, 0), (rail, 5, 0, 0)])
    sh.frame(tiled(strip, 44, 39, 4, 1, -88, -38))
    sh.frame([], (0, 0, 0, 0))
    for d in range(10):
        sh.frame([(digits[d], -1, -9, 0)], (0, -8, 6, 8))
    sh.frame([], (0, 0, 0, 0))
    sh.frame([(pause, 0, -10, 0)])
    sh.frame([(tri, -2, -4, 0)])
    sh.frame([(tri, -1, -4, 0)])
    sh.frame([(tri, -28, -4, 1), (tri, 24, -4, 0)])
    sh.frame([(down, -8, -8, 0)])
    sh.frame([(gauge, -3, -2, 0)])
    sh.frame([(mark, -5, -2, 0)])
    special = {3: [(18, 4), (2, 4)], 4: [(18, 0)], 11: [(1, 0)], 18: [(1, 0)], 19: [(17, 0)],
               20: [(15, 2), (15, 2), (16, 2), (16, 2)], 25: [(19, 0)], 26: [(20, 0)]}
    for a in range(27):
        sh.anim(special.get(a, [(2, 0)]))
    return sh.build([UI, UI])


def sp_sheet():
    """/sp: full-screen backgrounds drawn at (88,110): anim 0 splash (with a title box), 1 menu
    panel, 2 results. Exactly 2 palette sets (the game builds images for sets 0 and 1)."""
    sh = Sheet()
    mods = [boxmod(sh, 44, 44, c) for c in (DT, NV, HUD)]
    logo = boxmod(sh, 96, 24, OR, W)
    sh.frame(tiled(mods[0], 44, 44, 4, 5, -88, -110) + [(logo, -48, -70, 0)])
    sh.frame(tiled(mods[1], 44, 44, 4, 5, -88, -110))
    sh.frame(tiled(mods[2], 44, 44, 4, 5, -88, -110))
    for f in range(3):
        sh.anim([(f, 0)])
    return sh.build([UI, UI])


def minigame_sheet():
    """/minigame: pipe pieces in 19-pixel cells. Side bits: 1 bottom, 2 left, 4 top, 8 right.
    Anims 0..23: piece (mask 5,10,3,9,12,6) + 0 plain / +1..3 lit; 24 cursor; 25 board
    background; 26..49 lit pieces; 50/51 water inlet; 52/53 outlet. All single-entry."""
    sh = Sheet()
    cell = boxmod(sh, 19, 19, BR, K)
    bars = {}
    for lit, col in ((0, GR), (1, CY)):
        v, h = boxmod(sh, 5, 10, col), boxmod(sh, 10, 5, col)
        bars[lit] = {1: (v, 8, 10), 2: (h, 1, 8), 4: (v, 8, 1), 8: (h, 10, 8)}
    pieces = {}
    for mask in (5, 10, 3, 9, 12, 6):
        for lit in (0, 1):
            pieces[mask, lit] = sh.frame([(cell, 1, 1, 0)] + [
                (m, x, y, 0) for bit, (m, x, y) in bars[lit].items() if mask & bit])
    ch, cv = boxmod(sh, 19, 2, YE), boxmod(sh, 2, 19, YE)
    cursor = sh.frame([(ch, 1, 1, 0), (ch, 1, 18, 0), (cv, 1, 1, 0), (cv, 18, 1, 0)])
    board = sh.frame(tiled(boxmod(sh, 44, 44, DT), 44, 44, 4, 5, -89, -82))   # the whole screen
    inlet = [sh.frame([(boxmod(sh, 9, 8, c), -51, -22, 0)]) for c in (GN, CY)]
    outlet = [sh.frame([(boxmod(sh, 9, 8, c), 44, 64, 0)]) for c in (RD, CY)]
    order = (5, 10, 3, 9, 12, 6)
    for a in range(24):
        sh.anim([(pieces[order[a // 4], int(a % 4 > 0)], 0)])
    sh.anim([(cursor, 0)])
    sh.anim([(board, 0)])
    for a in range(24):
        sh.anim([(pieces[order[a // 4], 1], 0)])
    for f in inlet + outlet:
        sh.anim([(f, 1)])
    return sh.build([UI])


# /spr sheet colours by code (others cycle through SPR_CYCLE); code 41 (car) is centred.
SPR_COLOURS = {0: 0xFF3080FF, 8: 0xFFE03030, 31: 0xFFC040C0, 41: 0xFFFF9020, 15: 0xFFFFFF40}
SPR_CYCLE = [0xFF40C040, 0xFFFFE040, 0xFF40C0C0, 0xFFC08040, 0xFFB0B0B0, 0xFFFF80C0]
# Box sizes by code: hero, car, door, rope link, pickup, wide crawler (its touch reaches past the
# 32 px its push keeps the hero away), moving platform.
SPR_SIZES = {0: (12, 22), 41: (12, 12), 11: (16, 28), 24: (4, 9), 28: (10, 10), 31: (56, 16), 36: (48, 8)}


def spr_sheet(code):
    """/spr sheet for one code: a box module (and a second colour, index 2, for frame 1), 64
    frames and 256 animations (the Hero/Monster code picks animation numbers), 8 palette sets
    (sets 3/4 are copied onto 0/1 for codes 0 and 8; monsters draw set 1). Origin = bottom centre
    (car: centre). Animations hold frame 0, except: the door (11) plays anim 0 over 12 steps
    (its code lets the hero go at step 5) and a checkpoint (38) shows frame 1 on odd anims."""
    w, h = SPR_SIZES.get(code, (14, 14))
    sh = Sheet()
    y = -h // 2 if code == 41 else -h
    mods = [boxmod(sh, w, h, 1, 3), boxmod(sh, w, h, 2, 3)]
    for f in range(64):
        sh.frame([(mods[f == 1], -w // 2, y, 0)])
    sh.entries = [(0, 1), (1, 1)]
    sh.anims = [(1, a & 1 if code == 38 else 0) for a in range(256)]
    if code == 11:
        sh.anims[0] = (12, 2)
        sh.entries += [(0, 2)] + [(1, 2)] * 10 + [(0, 2)]
    colour = SPR_COLOURS.get(code, SPR_CYCLE[code % len(SPR_CYCLE)])
    return sh.build([[0, colour, 0xFFFFFFFF, 0xFF000000]] * 8)


# Tiles of /t0 (frame n = tile byte n in layers 0/1): colour, border colour (or None), top band.
TILES = [
    (0xFF70B0F0, None, None),          # 0 sky
    (0xFF8A5A30, 0xFF5A3A18, None),    # 1 ground
    (0xFF8A5A30, 0xFF5A3A18, 0xFF40B040),  # 2 ground with grass top
    (0xFF909090, 0xFF505050, None),    # 3 wall / brick
    (0xFF6A4A8A, None, None),          # 4 dusk sky
    (0xFF303030, None, None),          # 5 cave
    (0xFFFFD020, 0xFF805000, None),    # 6 exit door
    (0xFF505058, None, None),          # 7 road
    (0xFF308030, None, None),          # 8 grass (infield)
    (0xFFE03030, 0xFFFFFFFF, None),    # 9 kerb
    (0xFFFFFFFF, 0xFF000000, None),    # 10 finish line
    (0xFF182850, None, None),          # 11 night sky
]
SKY, GROUND, GRASS, WALL, DUSK, CAVE, DOOR, ROAD, FIELD, KERB, FINISH, NIGHT = range(12)


def tile_sheet():
    """Tile sheet: one 16x16 module per tile, one part at (0,0); a single palette set."""
    pal, sh = [0], Sheet()
    for fill, edge, top in TILES:
        idx = []
        for c in (fill, edge, top):
            if c is not None and c not in pal:
                pal.append(c)
            idx.append(pal.index(c) if c is not None else None)
        px = box(16, 16, idx[0], idx[1])
        if top is not None:
            px = [idx[2] if i < 64 else p for i, p in enumerate(px)]
        sh.frame([(sh.module(16, 16, px), 0, 0, 0)], (0, 0, 16, 16))
    return sh.build([pal])


# ---------------------------------------------------------------- texts
def bank(strings):
    """String bank (readByteArrays): s16 LE count, then u16 BE length + UTF-8 bytes each."""
    data = [s.encode('utf-8') for s in strings]
    return s16(len(data)) + b''.join(struct.pack('>H', len(d)) + d for d in data)


LEVEL_NAMES = ['1. The Meadow', '2. The Hills', '3. Dusk Road', '4. The Steps', '5. The Cave',
               '6. Night Walk', '7. The Race']
CM_TEXT = {  # ids 1000..1086; ids not listed are unused placeholders '-'
    1013: 'Back', 1014: 'Restart', 1015: 'Main menu', 1017: 'Level complete', 1018: 'Resume',
    1019: 'Menu', 1020: 'Checkpoint!', 1021: 'Press any key', 1022: 'New game', 1023: 'Options',
    1024: 'Help', 1025: 'About', 1026: 'Exit', 1027: 'Extras', 1028: 'Paused', 1029: 'Loading',
    1030: 'Placeholder edition\nVersion X.X.X\n\nA platform adventure in seven levels, the last one '
          'a car race, with a pipe puzzle mini game.\n\nAll art, text and sound in this build '
          'are placeholders.\n',
    1031: 'Yes', 1032: 'No', 1033: 'Enable sound?', 1035: 'Select', 1036: 'Skip', 1037: 'Continue',
    1038: 'High scores', 1040: 'Time', 1041: 'Enemies', 1043: 'Score', 1044: 'New record!',
    1055: 'Sound', 1056: 'Effects', 1057: 'On', 1058: 'Off', 1059: 'Mini game', 1060: 'Play',
    1062: 'Easy', 1063: 'Normal', 1064: 'Hard', 1065: 'Difficulty', 1066: 'Select difficulty',
    1067: 'Exit the game?', 1068: 'Quit to the main menu?',
    1069: 'Congratulations!\nHard mode is now unlocked.', 1071: 'Start a new game? Progress will be lost.',
    1072: 'HOW TO PLAY\n\nWalk to the yellow door at the end of each level. Keep an eye on your '
          'health bar at the bottom of the screen.',
    1073: 'MOVING\n\nLeft, right or 4, 6: walk\nUp or 2: jump\nDown or 8: crouch\n1 or 3: jump '
          'off a rope',
    1074: 'ACTIONS\n\nFire or 5: attack, read signs, next page\nLeft soft key: pause menu\nRight '
          'soft key: back',
    1075: 'MINI GAME\n\nArrows or 2, 4, 6, 8 move the cursor. Fire or 5 turns a pipe piece. Lead '
          'the water from top left to bottom right before the time runs out.',
    1076: 'Items', 1077: 'Reset data', 1078: 'Erase all saved data?', 1079: 'Data erased.',
    1080: 'Restart level?', 1081: 'Game over', 1082: 'Retries', 1083: 'Level',
    1084: 'A placeholder production', 1085: 'presents',
}
CM_TEXT.update({1046 + i: n for i, n in enumerate(LEVEL_NAMES)})
MINIGAME_TEXT = [
    '-', '-', '-', '-',
    'PIPE PUZZLE\nTurn the pieces so that the water flows from the top left to the bottom right.',
    'Arrows or 2, 4, 6, 8 move the cursor, fire or 5 turns a piece. Watch the time!',
    'Hurry up!', 'Follow the water.', 'Turn with fire or 5.', 'Time is running out!', 'Almost there?',
    'Well done! The water flows.', 'Too late! Try again.', 'Round cleared!', 'Round failed.',
    'All rounds cleared! Time ', 'Time']
CREDITS = ['THE END', 'Thanks for playing!\n\nGame design\nPlaceholder\n\nCode\nPlaceholder\n\nArt and sound\nPlaceholder', 'Placeholder credits.']


# ---------------------------------------------------------------- sound
def midi(notes, program=80):
    """Format-0 Standard MIDI File, 96 ticks per beat, 120 bpm: notes = (pitch, ticks), pitch 0 = rest."""
    def var(n):
        out = [n & 127]
        while n > 127:
            n >>= 7
            out.insert(0, n & 127 | 128)
        return bytes(out)
    ev, wait = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0' + u8(program), 0
    for pitch, ticks in notes:
        if pitch:
            ev += var(wait) + bytes([0x90, pitch, 100]) + var(ticks) + bytes([0x80, pitch, 0])
            wait = 0
        else:
            wait += ticks
    ev += var(wait) + b'\xff\x2f\x00'
    return b'MThd' + be32(6) + b'\x00\x00\x00\x01\x00\x60' + b'MTrk' + be32(len(ev)) + ev


TRACKS = [  # 0 menu, 1 game over, 2 level end, 3 cursor, 8 shot, 9 select, others level/script music
    [(72, 48), (76, 48), (79, 48), (84, 96), (79, 48), (81, 48), (79, 96)],
    [(67, 96), (64, 96), (60, 192)],
    [(60, 32), (64, 32), (67, 32), (72, 96)],
    [(84, 12)],
    [(76, 24), (79, 24)],
    [(60, 48), (62, 48), (64, 48), (65, 48), (67, 96)],
    [(69, 48), (72, 48), (76, 96)],
    [(64, 24), (60, 24)],
    [(48, 16)],
    [(79, 16), (91, 24)],
    [(72, 48), (67, 48), (72, 96)],
    [(55, 48), (59, 48), (62, 48), (67, 96)],
]


def sound():
    return u8(len(TRACKS)) + b''.join(be32(len(m)) + m for m in map(midi, TRACKS))


# ---------------------------------------------------------------- levels
def rec(type_, x, y, *params, variant=0, flags=0):
    """Entity record (parseEntities): u8 N, then N LE shorts [type, variant, x, y, flags, params...].
    Sprites get ids 0, 1, 2... in record order (records of types that build nothing take none).
    flags go to Sprite.setFlags: an odd value lets tick() update the sprite while it is near the
    view (bit 21); 10 or more as well keeps it updated (bit 22). Flags 0 = never updated."""
    v = (type_, variant, x, y, flags) + params
    return u8(len(v)) + b''.join(s16(i) for i in v)


def hero(x, y): return rec(0, x, y, 0, 0, 0, 0, 0)        # type 0, N = 10; (x, y) = feet
def car(x, y, heading=0, gear=5):                         # final-stage hero, type 41, N = 7
    return rec(41, x, y, heading, gear)                    # heading 0..15, highest gear 0..6


def rival(x, y, heading, pace=0):                        # type 48 (kind 101), N = 9
    """Another car: it keeps near the player's speed (+ pace) and hurts on contact."""
    return rec(48, x, y, heading, 0, pace, 0, flags=11)


def barrel(x, y):                                          # type 43 (kind 102), N = 8
    """A hazard: hitting it costs health and its animation 6 explodes (kind 36)."""
    return rec(43, x, y, 6, 0, 30, flags=11)


def exit_zone(x, y, w, h, who=0):
    """Type 102 zone, mode 4 (level complete) once sprite id `who` overlaps [x,x+w]x[y,y+h]; N = 14."""
    return rec(102, x, y, w, h, 4, who, -1, -1, -1, -1, -1, flags=11)


def level(strings, layers, records, tasks=(b'',), final=False):
    """Level file: text bank, marker 0, layer 0 (and layer 1 unless final), collision layer 2,
    entity records, script block (byte 0 skipped, then u16 LE length + opcodes per task).
    layers = (tiles0, tiles1, collision): lists of rows of bytes, all the same size; tile 255 =
    empty; layer 2 bytes index /phy. Tile sheet names are /t0."""
    h, w = len(layers[2]), len(layers[2][0])
    out = bank(strings) + u8(0)
    for grid in layers[:1] if final else layers[:2]:
        cells = bytes(c for row in grid for c in row)
        flips = bytes((w * h + 3) // 4)
        out += s16(w) + s16(h) + be32(len(cells)) + cells + be32(len(flips)) + flips + utf('/t0')
    cells = bytes(c for row in layers[2] for c in row)
    out += s16(w) + s16(h) + be32(len(cells)) + cells
    recs = b''.join(records)
    script = b'\x00' + b''.join(u16(len(t)) + t for t in tasks)
    return out + be32(len(recs)) + recs + be32(len(script)) + script


def walk_level(texts, w, h, sky, steps=(), plats=(), objects=(), tasks=(b'',)):
    """Side-view map: ground 2 rows deep (collision 1) that steps (x0, x1, top row) raise or lower,
    brick platforms (x0, x1, row), hero at column 2, a yellow door and exit zone at the right, then
    the objects (their ids run on from 2). texts = the level's bank: its name first.
    The hero's step test (Sprite.canStepAt) also checks the cell 2 rows above its feet, so keep
    3 free rows under platforms and steps 1 tile high (a jump rises about 45 pixels). extra =
    more records, tasks = the script tasks (level())."""
    top = [h - 2] * w
    for x0, x1, row in steps:
        for x in range(x0, x1 + 1):
            top[x] = row
    tiles = [[sky] * w for _ in range(h)]
    solid = [[0] * w for _ in range(h)]
    for x in range(w):
        for y in range(top[x], h):
            tiles[y][x], solid[y][x] = (GRASS if y == top[x] else GROUND), 1
    for x0, x1, row in plats:
        for x in range(x0, x1 + 1):
            tiles[row][x], solid[row][x] = WALL, 1
    for y in (top[w - 2] - 2, top[w - 2] - 1):
        tiles[y][w - 2] = DOOR
    recs = [hero(40, top[2] * 16 - 1), exit_zone((w - 3) * 16, 0, 48, top[w - 2] * 16)] + list(objects)
    return level(texts, (tiles, [[255] * w for _ in range(h)], solid), recs, tasks)


# Level objects: (x, y) = bottom centre in pixels unless told otherwise; flags 1 = updated near
# the view, 11 = always. Parameters as GameCanvas.parseEntities and the kind's Sprite.update case read them.
def pickup(x, y, anim=15):
    """Type 28 (kind 29): anim 15 drifts to the hero and counts (item +1, stat 44 +1), 6 refills health."""
    return rec(28, x, y, anim, 0, 20, 0, 0, 0, 0, 0, flags=1)


def prop(x, y):   # type 5 (kind 9): a plain box (sign board, pressure plate)
    return rec(5, x, y, 0, 0, 5, flags=1)


def checkpoint(x, y):   # type 38 (kind 50): even frame 0, touched -> frame 1 and saveSnapshot
    return rec(38, x, y, 0, 0, 10, flags=1)


def sign(x, y, w, h, first, last):
    """Type 39 (kind 53): zone [x,x+w]x[y,y+h] that shows bank strings first..last, fire turns."""
    return rec(39, x, y, w, h, 0, first, last, 0, flags=1)


def monster(type_, x, y, health, damage, variant=6):
    """Type 8 (kind 19211) or 31 (kind 19212), facing left, standing guard at x (patrol ends equal),
    no shots, no drop. variant: type 8's attackPatterns row (1-6), type 31's attackRanges index (0-2)."""
    return rec(type_, x, y, 1, health, damage, 0, x, x, variant, 0, 0, -1, 0, flags=1)


def rope(x, y, links):
    """Type 24 (kind 33): pivot (x, y), links of 9 px, hanging still, hold time 30000, mode 1 (climb
    and swing), 30 degrees of swing, no key prompt."""
    return rec(24, x, y, 0, 0, 10, links, 0, 0, 0, 30000, 1, 30, 0, 0, flags=11)


def platform(x, y, dist, speed):   # type 36 (kind 48) mode 0: back and forth dist px to the right
    return rec(36, x, y, 0, 0, 0, 0, speed, 10, dist, flags=1)


def door(x, y):   # type 35 (kind 44): takes the hero standing in it, turns it round, lets go
    return rec(35, x, y, 0, 0, 10, flags=1)


def hazard(x, y, plate, dist, speed):
    """Type 42 (kind 54): a blade that kills at a touch; once the hero touches sprite id `plate`
    it slides dist px to the left at speed px per update."""
    return rec(42, x, y, 0, 0, speed, dist, plate, flags=1)


def script_zone(x, w, task):   # type 102 mode 0: starts the task once the hero enters the column
    return rec(102, x, 0, w, 240, 0, 0, -1, -1, task, -1, -1, flags=11)


def op43(group, value): return bytes([43, group, value])


# Task 1 of level 3: locks the hero, skippable (left soft key), letterbox, camera pan, a portrait
# dialog (bank string 1; kind 23 centres it between the bars), a wait; then everything back.
CUTSCENE = (op43(0, 1) + op43(19, 0) + op43(4, 1) + op43(2, 1) + bytes([11]) + u16(260) + u16(40) +
            bytes([20]) + op43(23, 1) + bytes([42, 60]) + op43(4, 0) + op43(2, 0) + op43(0, 4))


def steer_zone(x0, y0, x1, y1, lo, hi, auto):
    """Type 114 (kind 103) zone over tiles x0..x1, y0..y1: while the car is inside, its heading
    (0 east, 4 north, 8 west, 12 south) is kept from hi to lo counter-clockwise and hi + 1 is its
    target (the heading it is reset to after a wall hit); auto = the car turns by itself to the
    target, else the player steers. N = 13."""
    return rec(114, x0 * 16, y0 * 16, 0 if auto else 1, lo, hi, (x1 - x0 + 1) * 16, (y1 - y0 + 1) * 16,
               -1, 0, 0, flags=11)


def race_level(name, n=32, road=8):
    """Final stage: top-down ring road `road` tiles wide inside an n x n wall, solid infield, run
    clockwise: steering zones on the straights, self-steering zones in the corners, car on the top
    straight heading east (the heading the car is held to until the first zone acts), finish zone
    across the right straight. The car never goes below speed 2500 (Sprite.steerToTrack); wall
    hits cost 10 health. A type-15 prop on the infield loads sheet 15 (the car's state 2). Another
    car starts in the lane's lower half just behind the car (it paces ahead of the car, so only
    steering into it at the start meets it) and a barrel sits on the car's line ahead."""
    tiles, solid = [[FIELD] * n for _ in range(n)], [[1] * n for _ in range(n)]
    for y in range(n):
        for x in range(n):
            if x in (0, n - 1) or y in (0, n - 1):
                tiles[y][x] = WALL
            elif min(x, y, n - 1 - x, n - 1 - y) <= road:
                tiles[y][x], solid[y][x] = ROAD, 0
    a, b, c, d = 1, road, n - 1 - road, n - 2        # road bands: a..b and c..d
    mid = n // 2
    for x in range(c, d + 1):
        tiles[mid][x] = FINISH
    zones = [steer_zone(a, a, b, b, 5, 15, True), steer_zone(b + 1, a, c - 1, b, 1, 15, False),
             steer_zone(c, a, d, b, 1, 11, True), steer_zone(c, b + 1, d, c - 1, 13, 11, False),
             steer_zone(c, c, d, d, 13, 7, True), steer_zone(b + 1, c, c - 1, d, 9, 7, False),
             steer_zone(a, c, b, d, 9, 3, True), steer_zone(a, b + 1, b, c - 1, 5, 3, False)]
    recs = [car((b + 3) * 16, (a + b + 1) * 8, heading=0), exit_zone(c * 16, mid * 16, road * 16, 16)]
    recs += zones + [rec(15, mid * 16, mid * 16, 0, 0, 0, flags=1)]
    recs += [rival((b + 2) * 16, 7 * 16, 0), barrel(17 * 16, (a + b + 1) * 8)]
    return level([name], (tiles, None, solid), recs, final=True)


LEVELS = [
    # Level 1: near the exit, column 19 starts task 1, which opens the pipe puzzle's first board
    # (script opcode 43, group 30, value 0 = round 10).
    walk_level(['The Meadow'], 24, 13, SKY, plats=[(8, 10, 7)],
               objects=[pickup(104, 172), pickup(120, 172), pickup(152, 108), script_zone(304, 16, 1)],
               tasks=(b'', op43(30, 0))),
    walk_level(['The Hills', 'Welcome to the hills.', 'Fire turns the page.', 'Mind the red guard!'],
               30, 13, SKY, steps=[(14, 16, 10), (17, 19, 9), (20, 22, 10)],
               objects=[checkpoint(88, 175), prop(136, 175), sign(128, 144, 16, 32, 1, 3),
                        monster(8, 200, 175, 20, 10), pickup(248, 155, 6)]),
    walk_level(['Dusk Road', 'Who goes there? Mind the purple crawler.'], 32, 14, DUSK,
               steps=[(8, 8, 11), (16, 17, 11), (24, 24, 11)],
               objects=[script_zone(80, 16, 1), monster(31, 328, 191, 20, 10, 1)], tasks=(b'', CUTSCENE)),
    walk_level(['The Steps'], 36, 13, DUSK, steps=[(0, 11, 9), (16, 35, 9)], objects=[rope(224, 64, 8)]),
    walk_level(['The Cave'], 28, 16, CAVE, steps=[(20, 22, 13)], plats=[(4, 7, 8), (14, 16, 8)],
               objects=[door(88, 223), prop(168, 223), hazard(248, 223, 3, 96, 4)]),
    walk_level(['Night Walk'], 40, 13, NIGHT, steps=[(0, 5, 9), (12, 39, 9)],
               objects=[platform(120, 150, 48, 2)]),
    race_level('The Race'),
]


# ---------------------------------------------------------------- output
def main():
    os.makedirs(OUT, exist_ok=True)
    cm_bank = bank([CM_TEXT.get(i, '-') for i in range(1000, 1087)])
    a, f, c = title_sheet(), font_sheet(), hud_sheet()
    sp, mg = sp_sheet(), minigame_sheet()
    files = {
        'cm': be32(len(a)) + a + be32(len(f)) + f + be32(len(c)) + c + cm_bank,
        'sp': be32(len(sp)) + sp,
        'minigame': be32(len(mg)) + mg + bank(MINIGAME_TEXT),
        'sound': sound(),
        'phy': be32(128) + bytes(range(128)),            # identity: layer 2 holds collision codes
        'spr': b''.join(u8(k) + be32(len(s)) + s for k, s in ((k, spr_sheet(k)) for k in range(64))) + b'\xff',
        't0': tile_sheet(),
        'lv8': bank(CREDITS),
    }
    for i, data in enumerate(LEVELS):
        files['lv%d' % (i + 1)] = data
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
        print('%-9s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
