#!/usr/bin/env python3
"""Writes a plain placeholder for every drawable the code or the layouts name and res/ lacks:
one solid shape each (PNG), and a state list where the name is a selector of two states."""
import os, re, struct, zlib, hashlib, colorsys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
DRAW = os.path.join(RES, "drawable")

# selector name -> (state, drawable when in that state, drawable otherwise)
SELECTORS = {
    "bg_tab_home": ("state_selected", "tab_home_selected", "tab_home"),
    "bg_tab_sarch": ("state_selected", "tab_search_selected", "tab_search"),
    "bg_tab_shoppingcart": ("state_selected", "tab_shoppingcart_slected", "tab_shoppingcart"),
    "bg_tab_myinfo": ("state_selected", "tab_myinfo_selected", "tab_myinfo"),
    "check_common": ("state_checked", "cb_checked", "cb_uncheck"),
    "check_pay": ("state_checked", "cb_checked_pay", "cb_uncheck_pay"),
    "default_check": ("state_checked", "rdo_checkd", "rdo_unchecked"),
    "radio_red_selector": ("state_checked", "radio_red_select", "radio_red_uselect"),
    "select_bt_red": ("state_pressed", "bt_red_focus", "bt_red_normal"),
    "select_bt_redline": ("state_pressed", "bt_redline_focus", "bt_redline_normal"),
    "selector_btn_cart_add_num": ("state_enabled", "bt_cart_add_num", "bt_cart_add_num_gray"),
    "selector_btn_cart_minus_num": ("state_enabled", "bt_cart_minus_num", "bt_cart_minus_num_gray"),
    "select_tab_bottom": ("state_selected", "btn_selected", "btn_unselected"),
    "select_tab_title": ("state_selected", "btn_selected", "btn_unselected"),
    "select_bt_filter": ("state_selected", "btn_selected", "btn_unselected"),
    "toggle_selector": ("state_checked", "btn_selected", "btn_unselected"),
    "rating_bar": ("state_selected", "rating_bar_start", "rating_bar_stop"),
}
ON = re.compile(r"(selected|slected|checked|checkd|_select$|focus|_num$|start$)")
FULL = re.compile(r"^(bg_|image_ing|ic_default_banner|sdl_|sidebar|loac_bar|maplayer|map_info|popup_bg|record_corner|show_head|crop__texture|crop__tile|order_tab|pop_search)")

def colour(name):
    if re.search(r"(_gray|uncheck|unchecked|unselected|uselect|normal|stop$)", name) or name in ("tab_home", "tab_search", "tab_shoppingcart", "tab_myinfo"):
        return (170, 170, 170)
    if ON.search(name):
        return (230, 40, 110)
    h = int(hashlib.md5(name.encode()).hexdigest()[:4], 16) / 65535.0
    light = 0.92 if FULL.match(name) else 0.55
    return tuple(int(c * 255) for c in colorsys.hls_to_rgb(h, light, 0.6))

def png(path, w, h, rgb, circle):
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            inside = not circle or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (w / 2) ** 2
            row += bytes(rgb + (255,)) if inside else b"\0\0\0\0"
        rows.append(bytes(row))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
    open(path, "wb").write(data)

def referenced():
    names = set()
    for base in ("src/main/java", "stubs/android", "src/main/res"):
        for dirpath, _, files in os.walk(os.path.join(ROOT, base)):
            for f in files:
                if f.endswith((".java", ".xml")):
                    text = open(os.path.join(dirpath, f), encoding="utf-8").read()
                    names.update(re.findall(r"(?<!android\.)R\.drawable\.(\w+)", text))
                    names.update(re.findall(r"@drawable/(\w+)", text))
    return names

def existing():
    have = set()
    for folder in os.listdir(RES):
        if folder.startswith("drawable"):
            have.update(f.split(".")[0] for f in os.listdir(os.path.join(RES, folder)))
    return have

os.makedirs(DRAW, exist_ok=True)
todo = referenced()
for name, (_, a, b) in SELECTORS.items():
    if name in todo:
        todo.update((a, b))
for name in sorted(todo - existing()):
    if name in SELECTORS:
        state, on, off = SELECTORS[name]
        open(os.path.join(DRAW, name + ".xml"), "w").write(
            '<?xml version="1.0" encoding="utf-8"?>\n'
            '<selector xmlns:android="http://schemas.android.com/apk/res/android">\n'
            '    <item android:%s="%s" android:drawable="@drawable/%s" />\n'
            '    <item android:drawable="@drawable/%s" />\n'
            '</selector>\n' % (state, "true", on, off))
    elif name.startswith("image_ing"):
        png(os.path.join(DRAW, name + ".png"), 90, 160, colour(name), False)
    elif FULL.match(name):
        png(os.path.join(DRAW, name + ".png"), 16, 16, colour(name), False)
    else:
        png(os.path.join(DRAW, name + ".png"), 48, 48, colour(name), True)
    print("placeholder", name)
