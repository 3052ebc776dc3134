#!/usr/bin/env python3
"""Writes plain placeholder art: a solid rectangle PNG of one colour.
Use: python3 tools/solid_png.py res/drawable/NAME.png WIDTH HEIGHT RRGGBB[AA]"""
import struct, sys, zlib

def solid_png(path, width, height, rgba):
    row = b"\0" + bytes(rgba) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))
    open(path, "wb").write(data)

if __name__ == "__main__":
    colour = sys.argv[4]
    rgba = [int(colour[i:i + 2], 16) for i in range(0, len(colour), 2)] + ([255] if len(colour) == 6 else [])
    solid_png(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), rgba)
