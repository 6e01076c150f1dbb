#!/usr/bin/env python3
"""Builds the sample books from story.txt (UTF-8): story-utf16.txt (UTF-16LE with BOM, CRLF),
story-gbk.txt (GBK, CRLF) and story.umd in the UMD layout UmdBookDecoder reads: magic, '#' header
sections (type, flag, length), '$' data blocks (id, length) for the chapter offsets, the chapter
titles, the zlib-compressed UTF-16LE text, the text block list and a cover image."""
import struct, zlib, os
here = os.path.dirname(os.path.abspath(__file__))
text = open(os.path.join(here, 'story.txt'), encoding='utf-8').read()
crlf = text.replace('\n', '\r\n')
open(os.path.join(here, 'story-utf16.txt'), 'wb').write(b'\xff\xfe' + crlf.encode('utf-16-le'))
open(os.path.join(here, 'story-gbk.txt'), 'wb').write(crlf.encode('gbk'))

def u16(s): return s.encode('utf-16-le')
def sec(code, data, flag=0): return b'#' + struct.pack('<HBB', code, flag, len(data) + 5) + data
def blk(ident, data): return b'$' + struct.pack('<II', ident, len(data) + 9) + data
def png(w, h, rgb):  # a plain one-colour PNG for the cover
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

body = text.replace('\n', '\u2029')          # UMD paragraphs end with U+2029
heads = [i for i, line in enumerate(text.split('\n')) if line.startswith('第')]
lines = text.split('\n')
offsets = [2 * sum(len(l) + 1 for l in lines[:i]) for i in heads]   # byte offsets in the text
content = u16(body)
blocks = [content[i:i + 0x8000] for i in range(0, len(content), 0x8000)]
ids = [0x1001 + i for i in range(len(blocks))]
umd = struct.pack('<I', 0xde9a9b89)
umd += sec(0x01, b'\x01\x34\x12') + sec(0x02, u16('海边')) + sec(0x03, u16('示例作者'))
umd += sec(0x04, u16('2024')) + sec(0x05, u16('5')) + sec(0x06, u16('1')) + sec(0x07, u16('小说'))
umd += sec(0x0b, struct.pack('<I', len(content)))
umd += sec(0x83, struct.pack('<I', 0x3001), 1) + blk(0x3001, b''.join(struct.pack('<I', o) for o in offsets))
umd += sec(0x84, struct.pack('<I', 0x3002), 1) + blk(0x3002, b''.join(
    bytes([len(u16(lines[i]))]) + u16(lines[i]) for i in heads))
umd += b''.join(blk(i, zlib.compress(b)) for i, b in zip(ids, blocks))
umd += sec(0x81, struct.pack('<I', 0x3003), 1) + blk(0x3003, b''.join(struct.pack('<I', i) for i in ids))
umd += sec(0x82, b'\x01' + struct.pack('<I', 0x3004), 1) + blk(0x3004, png(40, 52, (40, 90, 160)))
umd += sec(0x0c, struct.pack('<I', len(umd) + 9), 1)
open(os.path.join(here, 'story.umd'), 'wb').write(umd)
