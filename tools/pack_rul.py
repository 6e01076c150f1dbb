#!/usr/bin/env python3
"""Packs a text source (src/main/resources-src/NAME.txt) into a .rul string table.

The .rul layout is the one unnamed.ResourceArchive reads: an int32 LE count, then count + 1
int32 LE byte offsets from the start of the file (string n spans offsets[n]..offsets[n+1]), then
the strings in UTF-16LE. A newline is stored as U+2029, which ResourceArchive turns back into
'\\n'.

Source format (UTF-8):
  Lines before the first "@@" line are a free header and are skipped.
  "@@ raw ..."  starts a raw entry: its lines are kept as written, joined by newlines (the line
                break before the next "@@" is dropped). Used for the JSON tables.
  "@@ page ..." starts an entry in the page markup that unnamed.MessageParser reads. Each
                non-empty line is one record; "//" lines are comments:
        t TEXT         title                     -> TAB 't' hex2(len) TEXT TAB
        x TEXT         text block                -> TAB 'x' hex4(len) TEXT TAB
        L SPEC         style of the record before it, SPEC = 10 characters: size (80 font of
                       the theme, 81 one bigger, 82 two bigger), 2 spare, colour as BBGGRR
                                                 -> TAB 'L' SPEC TAB
        a CODE LABEL   link; CODE has no spaces  -> TAB 'a' hex3(len) CODE ':' hex2(len) LABEL TAB
        I SPEC         icon list                 -> TAB 'I' SPEC TAB
        S | b          bare record               -> TAB 'S' TAB | TAB 'b' TAB
      In TEXT and LABEL, "\\n" is a newline, "\\s" a space (for texts that are only spaces) and
      "\\\\" a backslash.
  Entries are numbered from 0 in file order; the text after "@@ raw" / "@@ page" is a comment.

Usage: python3 tools/pack_rul.py SOURCE.txt OUT.rul
"""
import struct
import sys


def unescape(s):
    out, i = [], 0
    while i < len(s):
        if s[i] == "\\" and i + 1 < len(s):
            out.append({"n": "\n", "s": " ", "\\": "\\"}.get(s[i + 1], "\\" + s[i + 1]))
            i += 2
        else:
            out.append(s[i])
            i += 1
    return "".join(out)


def field(text, width):
    n = len(text.encode("utf-16-le")) // 2  # Java String.length()
    h = "%x" % n
    if len(h) > width:
        raise ValueError("too long for %d hex digits: %r" % (width, text))
    return "0" * (width - len(h)) + h + text


def page_record(line):
    code, _, rest = line.partition(" ")
    if code == "t":
        return "\tt" + field(unescape(rest), 2) + "\t"
    if code == "x":
        return "\tx" + field(unescape(rest), 4) + "\t"
    if code in ("L", "I"):
        return "\t" + code + rest.strip() + "\t"
    if code == "a":
        cmd, _, label = rest.partition(" ")
        return "\ta" + field(cmd, 3) + ":" + field(unescape(label), 2) + "\t"
    if code in ("S", "b") and not rest.strip():
        return "\t" + code + "\t"
    raise ValueError("unknown record: %r" % line)


def parse(source):
    entries, kind, lines = [], None, None
    for line in source.split("\n"):
        if line.startswith("@@"):
            if kind is not None:
                entries.append((kind, lines))
            kind, lines = line[2:].split()[0], []
        elif kind is not None:
            lines.append(line)
    if kind is not None:
        entries.append((kind, lines))
    texts = []
    for kind, lines in entries:
        if kind == "raw":
            while lines and lines[-1] == "":
                lines.pop()
            texts.append("\n".join(lines))
        elif kind == "page":
            texts.append("".join(page_record(l) for l in lines
                                 if l.strip() and not l.startswith("//")))
        else:
            raise ValueError("unknown entry kind: " + kind)
    return texts


def pack(texts):
    blobs = [t.replace("\n", "\u2029").encode("utf-16-le") for t in texts]
    offsets = [4 + 4 * (len(blobs) + 1)]
    for b in blobs:
        offsets.append(offsets[-1] + len(b))
    return struct.pack("<%di" % (len(offsets) + 1), len(blobs), *offsets) + b"".join(blobs)


if __name__ == "__main__":
    with open(sys.argv[1], encoding="utf-8") as f:
        data = pack(parse(f.read()))
    with open(sys.argv[2], "wb") as f:
        f.write(data)
