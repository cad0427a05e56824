#!/usr/bin/env python3
"""Debian's aapt always gives type id 1 to attr, while R.java (ids kept from the original build)
has drawable at 0x7f01, mipmap at 0x7f02 and string at 0x7f03. public.xml pins each one type id
higher; this drops the empty attr type from resources.arsc in the package and moves every other
type one id down, so the package's ids are the ones R.java holds."""
import struct, sys, zipfile

def fix(arsc):
    out = bytearray(arsc[:12])
    pos = 12
    while pos < len(arsc):
        kind, header, size = struct.unpack_from('<HHI', arsc, pos)
        chunk = arsc[pos:pos + size]
        out += package(chunk) if kind == 0x0200 else chunk
        pos += size
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)

def package(chunk):
    header = struct.unpack_from('<H', chunk, 2)[0]
    type_strings, last_type, key_strings = struct.unpack_from('<III', chunk, 268)
    body = bytearray(chunk[:header])
    pos = header
    while pos < len(chunk):
        kind, _, size = struct.unpack_from('<HHI', chunk, pos)
        piece = bytearray(chunk[pos:pos + size])
        if pos == type_strings:
            # first string of the pool is "attr": drop its offset, keep the data
            count, styles, flags, start = struct.unpack_from('<IIII', piece, 8)
            if count == 0 or styles:
                sys.exit('unexpected type string pool')
            piece = piece[:28] + piece[32:]
            struct.pack_into('<IIII', piece, 4, len(piece), count - 1, 0, 0)
            struct.pack_into('<II', piece, 16, flags, start - 4)
        elif kind in (0x0201, 0x0202):
            if piece[8] == 1:
                if struct.unpack_from('<I', piece, 12)[0]:
                    sys.exit('attr type is not empty')
                pos += size
                continue
            piece[8] -= 1
        if pos == key_strings:
            struct.pack_into('<I', body, 276, len(body))
        body += piece
        pos += size
    struct.pack_into('<I', body, 4, len(body))
    struct.pack_into('<I', body, 272, max(0, last_type - 1))
    return bytes(body)

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, 'w') as target:
    for info, data in entries:
        target.writestr(info, fix(data) if info.filename == 'resources.arsc' else data)
