#!/usr/bin/env python3
"""Writes the game's resource archives a ... u (no q) into src/main/resources/.

Run from the project root:  python3 tools/resources.py
Art is flat placeholder boxes in SpriteSheet's format, text is "B<bank>#<index>" placeholders,
sounds are one-note MIDI clips. Field names in the comments are GameCanvas.java's.
"""
import colorsys, lzma, math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- containers and typed entries (little-endian, as openArchive/readEntry/read*Arrays read them)

def archive(name, entries):
    """u16 N = entries + 1, N u32 offsets from the header end (the last one a sentinel), data."""
    offs = [sum(map(len, entries[:i])) for i in range(len(entries) + 1)]
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries))

def s16(v): return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])
def block(b): return struct.pack('<H', len(b)) + bytes(x & 255 for x in b)          # readByteBlock
def shorts(v): return struct.pack('<H', len(v)) + s16(v)                             # readShortArray
def byte_rows(rows): return bytes([len(rows)]) + b''.join(block(r) for r in rows)    # readByteArrays
def short_rows(rows): return bytes([len(rows)]) + b''.join(shorts(r) for r in rows)  # readShortArrays
def int_rows(rows): return bytes([len(rows)]) + b''.join(struct.pack('<H%di' % len(r), len(r), *r) for r in rows)

# ---- sprite sheets (SpriteSheet.java header): flat boxes, colour k = palette colour k-1

def sheet(palettes, frames, anims=()):
    out = bytes([len(palettes), len(palettes[0])])
    out += b''.join(struct.pack('>I', c)[1:] for p in palettes for c in p)
    out += b'\0' + struct.pack('<H', len(frames)) + b''.join(bytes(f) for f in frames) + bytes([len(anims)])
    for steps in anims:
        out += bytes([len(steps)]) + b''.join(struct.pack('<Hbbb', *s) for s in steps)
    return out

def hue(i, v=0.9):
    return int.from_bytes(bytes(int(c * 255) for c in colorsys.hsv_to_rgb(i * 0.618 % 1, 0.75, v)), 'big')

def boxes(seed, skins, sizes, items=False):
    """Actor sheet: animation skin << 4 | direction (16 directions), two steps of one box centred
    on the actor (Actor takes its hit box from it); with three sizes the box is wide for E/W,
    square diagonal, tall N/S. Item sheets (pickups, decorations): animation k shows skin k."""
    frames = [(w, h, s + 1) for s in range(skins) for w, h in sizes]
    cls = lambda d: [0, 0, 1, 2, 2, 2, 1, 0][d % 8] if len(sizes) == 3 else 0
    anims = []
    for a in range(16 if items else 16 * skins):
        f = a % skins if items else (a >> 4) * len(sizes) + cls(a & 15)
        anims.append([(f, -frames[f][0] // 2, -frames[f][1] // 2, 3)] * 2)
    return sheet([[hue(seed * 5 + s) for s in range(skins)]], frames, anims)

def font(palettes, w, h, special={}):
    """256 glyph frames, glyph ch = frame ch (/c#3 is the identity); colours alternate so
    neighbouring glyphs are told apart; space and control characters draw nothing."""
    frames = [special.get(c, (w, h, 0) if c == 32 else (0, 0, 0) if c < 32 else (w, h, 1 + c % 2)) for c in range(256)]
    return sheet(palettes, frames)

BLANK = sheet([[0]], [(1, 1, 0)], [[(0, 0, 0, 1)]])

# Sprite slots 0..25 (sprites[], from /d entry slot + 3): (skins, box sizes, item sheet). 0 HUD icons
# (weaponIcons), 1 HUD marks (markerIcons), 2 people (player skin 0, pedestrians 0-2, mission
# people 3, doors 4-7), 3-10 speaker portraits (frame 0), 14 vehicles (police 0, cars 1-3), 16 map
# decorations, 17 pickups (animation = effect) and HUD cells, 20 explosion (anim 26), 21 hit (anim 0),
# 22 banner (anim 4), 23 countdown digits (frames 0-3), 24 pause picture (frame 1). A vehicle box is
# 24 px across: a tap's hit test leaves out its last 16 px when the car faces a main direction.
SLOTS = [(2, [(14, 10)]), (2, [(10, 10)]), (8, [(14, 16)])] + [(1, [(40, 48)])] * 8 + \
        [(2, [(12, 12)])] * 3 + [(4, [(40, 24), (18, 18), (24, 40)]), (2, [(12, 12)]), (2, [(16, 16)], True),
        (12, [(10, 10)], True), (2, [(12, 12)]), (1, [(16, 8)]), (2, [(32, 32)]), (1, [(8, 8)]), (1, [(20, 20)]),
        (4, [(30, 40)]), (2, [(60, 30)]), (2, [(12, 12)])]

# ---- a city: 8 x 8 cells of 16 x 16 tiles (288 px, so the 240x269 view meets at most 2 x 2 cells
# and each gets its objects), roads 2 tiles wide crossing in every cell

COLS, ROWS = 8, 8
START, SHOPS, TRIGGER = 49, 50, 41            # cells with their own chunk type (group) 1, 2, 3
GROUP = {START: 1, SHOPS: 2, TRIGGER: 3}
NODE = [(144, 144, 0, -15, -15, 0, 0, 15, 15, 0, 0xFF)]  # kind 0 road node: x, y, lane (x, y) for a car
                                              # entering from E, N, W, S (keep right; 30 px apart, so
                                              # two cars pass 6 px clear), exits/entries
PEDS = [(107, 107, 1, 3, -1), (181, 107, 2, 0, -1), (181, 181, 3, 1, -1), (107, 181, 0, 2, -1)]  # kind 9:
                                              # x, y, up to three linked points, clear of the lanes
SPAWN = [(60, 60, 12)]                        # kind 2: spawn x, y, direction (resetLevel reads
                                              # kind 2, as spawnPoints; kind 11 is drawn as decor)
PLACES = [(200, 40, 24, 24, 255), (126, 126, 36, 36, 255), (200, 200, 24, 24, 255)]  # kind 10 slots 0-2
PICKUPS = [(20 + 16 * (i % 3), 190 + 16 * (i // 3), e, -1) for i, e in enumerate([0, 1, 2, 3, 4, 6, 7, 8, 9])]
CARS = [(230, 240, 1, 0), (240, 186, 2, 0)]      # kind 6: x, y, vehicleModels triple, spawn data (out
                                              # of reach of carAhead from the lane beside it)
DOORS = [(230, 60, 4)]                           # kind 7: x, y, skin (a shop keeper opens the shop);
                                              # a group holds kind 7 or kind 8 objects, not both
# kind 8: x, y, skin, condition (bit of unlockedDoors, cell; -1 -1 always), menu (0 market, 2
# business, 3 property), building index, 0, 0. The property door appears once mission 4 sets bit 0.
BUSINESS = [(240, 40, 5, -1, -1, 0, 0, 0, 0), (40, 240, 6, -1, -1, 2, 0, 0, 0), (240, 240, 7, 0, SHOPS, 3, 0, 0, 0)]

def objects(city):
    """Object data (/f, /u): per group a count, then (kind, rows, width, rows x width s16)."""
    zone = (210, 210, START, 0, 0, TRIGGER, 32, 32)  # kind 1: x, y, arrival cell, spawn, 0, cell, w, h
    extra = {1: [(5, PICKUPS), (6, CARS), (7, DOORS)], 2: [(8, BUSINESS)], 3: [(1, [zone])]}
    out = b''
    for g in range(4):
        recs = [(0, NODE), (9, PEDS), (2, SPAWN), (10, PLACES)] + extra.get(g, [])
        out += bytes([sum(len(r) for k, r in recs)])
        for kind, rows in recs:
            out += bytes([kind, len(rows), len(rows[0])]) + b''.join(s16(r) for r in rows)
    return out

def grid():
    """Map grid (/h, /s #0): cols, rows, unused, group count, one byte per cell: group | zone << 5."""
    cells = [GROUP.get(c, 0) | ((c // COLS // 4) * 2 + c % COLS // 4) << 5 for c in range(COLS * ROWS)]
    return bytes([COLS, ROWS, 0, 4] + cells)

def chunks():
    """Chunk data (/h, /s #1): 16 x 16 tiles for each of the 18 chunk types, then zero flip bits.
    Tile 0 is road; corner blocks are tile 1 + chunk type, so special cells stand out."""
    ids = [0 if 7 <= i % 16 <= 8 or 7 <= i // 16 <= 8 else 1 + min(t, 3) for t in range(18) for i in range(256)]
    return bytes([16, 16] + ids) + bytes(18 * 64)

def tiles(city):
    """Tileset (/g, /r #0): one 18x18 frame per tile id; #1: 2-bit collision/map colour, all 0."""
    pal = [[0x505058 + 0x101000 * city] + [hue(g + 7 * city, 0.7) for g in range(4)]]
    return [sheet(pal, [(18, 18, k + 1) for k in range(5)]), bytes(18 * 256 // 4)]

# ---- missions: one layer per city (/e #3+L scripts, #5+L cutscenes, #7+L rewards)
# A script record is [count of words after it, op, args...]; record 0 is the marker header
# [4, 0, location slot, cell, icon]. Locations are (slot, cell) pairs of the kind 10 table.

def rec(*words): return [len(words)] + list(words)

def layer(L):
    M = {
        0: [rec(8, 0, 2, 57)],                                              # walk to a place
        1: [rec(144, 326, 98, 99, 10, 0), rec(176, 0), rec(32, 0), rec(56, 60, 72), rec(40, 0, 1, 59),
            rec(64)],                                                       # choice (yes: script 10,
                                                                            # which closes mission 1 too), else
                                                                            # get in car, drive
        2: [rec(96, 323, 0), rec(176, 1), rec(1, 0, 0), rec(176, 2), rec(2, 0)],    # kill one, kill all
        3: [rec(176, 3), rec(3, 0, 0)],                                     # destroy a car
        4: [rec(176, 4), rec(32, 0), rec(4, 0, 1, 46)],                    # drive the bomb car there
        5: [rec(176, 5), rec(16, 0, 0), rec(176, 6), rec(24, 0)],           # take an item, take all
        6: [rec(176, 7), rec(48, 0, 0)],                                    # tail a car on track 1
        7: [rec(72, 2), rec(56, 30, 73), rec(8, 0, 2, 34), rec(64), rec(176, 10), rec(168, 20)],  # timers,
                                                                            # then beat the gunman in time
        8: [rec(112, 0), rec(96, 324, 1), rec(128, 0, 43, 325, 5), rec(184, 1), rec(193),
            rec(194)],                                                      # cutscene, talk, hint
        9: [rec(176, 8), rec(160, 0, 0, 35, 2, 27), rec(2, 0)],             # sniper (view from cell
                                                                            # 35 slot 0, player off the road)
        10: [rec(96, 327, 20)],                                             # choice target (no marker)
        11: [rec(96, 328, 2), rec(192)],                                    # final mission
        12: [rec(80, 0, 0), rec(176, 9), rec(88, 0)],                       # story race
        20: [rec(80, 0, 0), rec(176, 9), rec(88, 0)],                       # side race (asks first)
    }
    marker = {0: 49, 1: 57, 2: 43, 3: 44, 4: 51, 5: 58, 6: 42, 7: 34, 8: 59, 9: 35, 11: 60, 12: 52, 20: 53}
    scripts = [rec(0, 0, marker.get(m, 0), 0) + sum(M.get(m, []), []) for m in range(30)]
    unlock = [m + 30 * L for m in marker if m] + ([30] if L == 0 else [])
    rewards = [rec(0, 500 + 100 * m) for m in range(30)]
    rewards[0] = rec(0, 30000) + sum((rec(3, u) for u in unlock), [])
    rewards[3] += rec(6, 0); rewards[4] += rec(5, 0); rewards[5] += rec(2, 9); rewards[7] += rec(7, 1)
    cutscene = [rec(4, 3, 0, 43) + rec(7, 2) + rec(9, 329, 1) + rec(5, 0) + rec(6, 1) + rec(8)]
    return scripts, cutscene, rewards

# /e #9 spawn lists (op 176): 0 car [0, triple, slot, cell, dir, drop, mode]; 1 road car [1, triple,
# node, cell, dir, track, ai]; 2/3 person [sheet, skin, slot, cell, weapon, ai, track]; 4 item
# [sheet, skin, slot, cell, value]; 5 give tag a track [tag, track]. Type 3 people are protected.
# People stand off the roads (slot 1 is a crossing, where traffic runs them over).
SPAWNS = [rec(0, 1, 1, 57, 0, 0, 0),
          rec(2, 2, 3, 2, 43, 1, 1, -1),
          rec(2, 2, 3, 2, 44, 1, 5, -1) + rec(2, 2, 3, 2, 36, 2, 5, -1),
          rec(0, 2, 1, 44, 0, 0, 3),
          rec(0, 1, 1, 45, 0, 0, 2),
          rec(4, 17, 6, 2, 58, 250),
          rec(4, 17, 9, 2, 51, 0) + rec(4, 17, 1, 2, 59, 2),
          rec(1, 2, 0, 42, 0, 1, 0) + rec(0, 3, 0, 42, 0, 0, 0) + rec(5, 0, 1),  # and his car
          rec(2, 2, 3, 2, 36, 0, 1, -1) + rec(2, 2, 3, 0, 44, 0, 1, -1),
          sum((rec(1, d, 0, 49, 0, 0, 0) for d in (1, 2, 3)), []),
          rec(3, 2, 3, 0, 34, 0, 1, -1) + rec(2, 2, 3, 2, 34, 1, 7, -1)]
# Vehicle models = vehicleModels triples (Actor attributes[14]): typeStats [6] top speed, [7]
# acceleration, [8] mass (/e #13); handlingTable [0] ticks per turn step, [1] braking (/e #14).
MODELS = [[3600, 500, 2560], [2800, 400, 2560], [3000, 450, 2560], [4200, 600, 2048]]
HANDLING = [[2, 1000], [2, 800], [2, 900], [1, 1200]]
TRACKS = [sum(([2, 0, c] for c in (51, 53, 37, 33, 49)), []), sum(([2, 0, c] for c in (43, 45, 37, 29)), [])]

# ---- /e: the global tables (#0-#2), layers, city table and economy tables

def tables():
    pad = lambda v, n=16: list(v) + [0] * (n - len(v))
    sprites = [1] * 26 + [0]                          # load sprite slots 0-25 (26 is /p#1)
    byte_tables = [                                   # /e #0, readByteArrays
        [60, 30, 10],                                 # pedestrianWeaponWeights pedestrian grade weights (sum 100)
        [0, 10, 20, 30, 40],                          # huntChances chance a pedestrian turns on you
        pad([]),                                      # byteTableE
        [0, 12, 30, 8, 5, 3],                         # clipSizes rounds per clip, weapon slot 0-5
        [10, 11, 12, 13, 14],                         # businessGradeFactors business grade factors ([0] != 0;
                                                      # small steps keep a cycle's cost within a short)
        [2, 3, 4, 5, 6],                              # businessWorkerCosts business unit cost per grade
        [50],                                         # demandThresholds property demand thresholds
        [0, 1, 5, 20, 50],                            # wealthThresholds wealth tiers, x 10000 $
        [3 + s for s in range(26)] + [0],             # spriteEntries: /d entry of sprite slot 0-26
        sprites, sprites, sprites, sprites,           # citySpriteFlags[0/1], missionSpriteFlags[0/1]: slots to load
        [0, 1, 1] + pad([], 9),                       # Actor.flagTable: types 1, 2 cast no shadow
        [40] * 45,                                    # wantedGains wanted gain [source * 5 + level]
        [2, 2, 3, 4, 5, 6],                           # policeWaveSeconds police wave seconds per level
        [0, 20, 30, 40, 50, 60]]                      # policeShares police share per level
    spread = pad([0, 64, 128, 32, 96])
    models = [14, 0, 0, 14, 2, 0, 14, 3, 0, 14, 1, 0]  # (slot, skin, 0): police, car, car, sports
    short_tables = [                                  # /e #1, readShortArrays
        pad([2, 2, 2, 2, 2, 0, 100, 1, 1, 1]),        # Actor.pickupAmounts pickup amount per effect
        pad([24, 120, 140, 160, 100, 150]),           # Actor.rangeTable AI firing range per weapon
        pad([1000, 1500, 2000, 3000, 4000, 6000]),    # bulletDamages bullet damage x 100 per weapon
        spread, pad([]),                              # shortTableF, shortTableG
        pad([0, 128, 192, 64, 160]),                  # npcShotSpreads enemy shot spread
        pad([200]),                                   # shortTableA melee delay
        pad([400, 300, 150, 800, 1200, 1500]),        # shotIntervals ms between shots per weapon
        spread,                                       # playerShotSpreads player shot spread
        pad([]), pad([]), pad([])] + [models] * 5 + [ # shortTableD, T, U; vehicleModels rows 0-4 (4 race)
        [1000, 100, 5, 1, 50, 1, 4, 1],               # businessAmountLimits business (max, step) per row
        [50 + 5 * k for k in range(40)],              # propertyIncomes property income by demand
        sum(([1, 40 + 10 * k, [0, 0, 0, 1, 1, 2, 2][k]] for k in range(7)), []),  # propertyParams
                                                      # property (level, price/upkeep, tier)
        [0, 7, 293, 294, -1, -1, -1, 0,               # shopMenus: menu 0 market, 1 shop, 2
         1, 6, 295, 296, 301, 312, -1, 0,             # business, 3 property: kind, rows, list and
         2, 5, 297, 298, 307, 318, -1, 0,             # detail prompt, label and help base,
         3, 1, 299, 300, -1, -1, -1, 0],              # sprite, frame
        [4, 330, 64, 331, 104, 332, 144, 333, 184, 334, 236],  # shopColumns: column layouts
        [4, 335, 120, 336, 236],                      # [x0, header, x1, header, ... xN] for the
        [4, 337, 90, 338, 160, 339, 236],             # market, shop, business list, property
        [4, 340, 90, 341, 160, 342, 236],             # list, business detail, property buy list
        [4, 343, 120, 344, 236],
        [4, 345, 90, 346, 160, 347, 236],
        [1, 1, 5, 1, 2, 10, 3, 10, 10, 5, 20, 1],     # shopMenuPrices shop rows (price/100, max):
                                                      # health, bribe, 3 weapons, bodyguard
        [10, 12, 15, 19, 24]]                         # businessUnitPrices business unit price per grade
    int_tables = [                                    # /e #2, readIntArrays
        [1024, 1536, 768, 0, 0, 0],                   # pedestrianSpeeds pedestrian speed per kind
        [100, 200, 300, 400, 500, 600],               # wantedThresholds wanted level thresholds
        [1 << 30, 1 << 30, 90000, 160000, 1 << 30],   # despawnDistances despawn distance^2 per list
        [0, 1000, 2000, 4000, 8000],                  # propertyUpgradeCosts property upgrade cost by level
        [0x404040, 0x808080, 0x2060A0, 0],            # mapColors map colours
        [0x202060, 0x6060C0], [0x203020, 0x60A060],   # topBarGradient, bottomBarGradient HUD bar gradients
        [160, 10, 6000]]                              # Actor.paramTable bullet speed, fist, corpse ms
    L0, L1 = layer(0), layer(1)
    city = lambda L: [0, 1, 0, 0, L, START, 0, START, 0, START, 0]
    market = [v for row in range(7) for zone in range(8) for v in (20 + 10 * row, 10, 50, 20)]
    business = sum(([50 + 25 * k, 10, 1 + k % 5, 0, 0] for k in range(7)), [])
    return [byte_rows(byte_tables), short_rows(short_tables), int_rows(int_tables),
            short_rows(L0[0]), short_rows(L1[0]),     # #3/#4 missionScripts: mission scripts
            short_rows(L0[1]), short_rows(L1[1]),     # #5/#6 cutsceneScripts: cutscenes
            short_rows(L0[2]), short_rows(L1[2]),     # #7/#8 missionEndCommands: rewards
            short_rows(SPAWNS),                       # #9 spawnGroups: spawn lists
            block(city(0) + city(1)),                 # #10 levelInfo: entries, layer, cells
            byte_rows(TRACKS), byte_rows([[0]]),      # #11 trackPoints tracks, #12 animData
            short_rows([[0] * 6 + m for m in MODELS]), short_rows(HANDLING),  # #13, #14 Actor
            block(market), block(market),             # #15/#16 stockRanges: market (price, spread,
                                                      # stock, spread) per row and zone
            shorts(business)]                         # #17 probabilities: business (price/100,
                                                      # output per worker, grade, 0, 0)

# ---- other media

def png(w, h):
    rows = b''.join(b'\0' + struct.pack('>I', 0x183050 + (y * 0x60 // h) * 0x10101)[1:] * w for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')

def lzma_alone(data):
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE)
    return packed[:5] + struct.pack('<Q', len(data)) + packed[13:]  # decompress needs the real size

def midi(notes):
    ev = b''.join(bytes([0, 0x90, n, 100, 48, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def strings(bank, count):
    """Zero-terminated placeholders. Ids the data adds to banks 0/1: 293-300 economy prompts,
    301-322 shop and business rows, 323-329 mission texts, 330-347 table headers."""
    return b''.join(b'B%d#%d\0' % (bank, i) for i in range(count))

def main():
    os.makedirs(OUT, exist_ok=True)
    # a cosine table (x256: the camera lead and the touch arctangent read it so); b unused sheet; c fonts (in game, menu + title frames 3/29/158/159,
    # HUD numbers) and the glyph table; d menu cursor (#2) and sprite slots; e tables; f/u objects;
    # g/r tile sets; h/s map grid and chunks; n sounds 0-6; o string banks; p loading anim (#1);
    # t title PNG (LZMA) and logo animation.
    archive('a', [struct.pack('<256i', *[round(256 * math.cos(k * math.pi / 128)) for k in range(256)])])
    archive('b', [BLANK])
    fonts = [[0xFFE040, 0xC0A830], [0xFFFFFF, 0xB0B0B0], [0xFF5050, 0xC03030], [0x50FF50, 0x30C030]]
    archive('c', [font(fonts, 6, 10), font(fonts[1:2], 8, 12, {3: (100, 12, 1), 29: (40, 14, 2),
            158: (160, 40, 1), 159: (160, 40, 2)}), font(fonts[1:2], 7, 10), shorts(list(range(256)))])
    archive('d', [BLANK, BLANK, sheet([[0xFFFF00]], [(12, 12, 1)])] + [boxes(k, *SLOTS[k]) for k in range(26)])
    archive('e', tables())
    for name, city in (('f', 0), ('u', 1)):
        archive(name, [objects(city)])
    for name, city in (('g', 0), ('r', 1)):
        archive(name, tiles(city))
    for name in 'hs':
        archive(name, [grid(), chunks()])
    archive('n', [midi([60, 64, 67, 72])] + [midi([n]) for n in (40, 76, 45, 69, 81, 84)])
    archive('o', [strings(0, 350), strings(1, 350), strings(2, 200)])
    archive('p', [BLANK, sheet([[0xE04040]], [(16, 16, 1)], [[(0, -40 + 20 * k, -8, 2) for k in range(4)]])])
    archive('t', [lzma_alone(png(240, 320)), sheet([[0xC00020]], [(120, 40, 1)], [[(0, -60, -20, 20)]])])

if __name__ == '__main__':
    main()
