#!/usr/bin/env python3
"""Writes src/main/assets/dicts/dicts.zip: four small StarDict dictionaries (.ifo/.idx/.dict, html entries)."""
import io, struct, zipfile

DICTS = {
    "general_en2en": ("English Dictionary", {
        "apple": "<b>apple</b> <i>noun</i><div class='m'>the round fruit of a tree, with red or green skin</div>",
        "Apple": "<b>Apple</b> <i>noun</i><div class='m'>a company that makes computers and phones</div>",
        "book": "<b>book</b> <i>noun</i><div class='m'>a set of printed pages fastened together in a cover</div>",
        "happy": "<b>happy</b> <i>adjective</i><div class='m'>feeling or showing pleasure</div>",
        "run": "<b>run</b> <i>verb</i><div class='m'>to move fast on foot</div>",
    }),
    "en_sents_en2vi": ("English Vietnamese Examples", {
        "I eat an apple every day.": "<li>T\u00f4i \u0103n m\u1ed9t qu\u1ea3 t\u00e1o m\u1ed7i ng\u00e0y.</li>",
        "She read the book twice.": "<li>C\u00f4 \u1ea5y \u0111\u00e3 \u0111\u1ecdc cu\u1ed1n s\u00e1ch hai l\u1ea7n.</li>",
        "We run in the park.": "<li>Ch\u00fang t\u00f4i ch\u1ea1y trong c\u00f4ng vi\u00ean.</li>",
        "The runner was happy.": "<li>Ng\u01b0\u1eddi ch\u1ea1y \u0111\u00e3 vui.</li>",
    }),
    "dbgdict_en2en": ("English Thesaurus", {
        "happy": "<div class='gt-cd-mmd'><div class='gt-def-info'>feeling pleasure</div>"
                 "<div class='gt-def-synonym'><span class='gt-cd-cl'>glad</span><span class='gt-cd-cl'>cheerful</span></div></div>"
                 "<div class='gt-cd-mss'><div class='gt-syn-span'><span class='gt-cd-cl'>joyful</span><span class='gt-cd-cl'>content</span></div></div>",
        "run": "<div class='gt-cd-mmd'><div class='gt-def-info'>move fast on foot</div>"
               "<div class='gt-def-synonym'><span class='gt-cd-cl'>sprint</span><span class='gt-cd-cl'>race</span></div></div>"
               "<div class='gt-cd-mss'><div class='gt-syn-span'><span class='gt-cd-cl'>dash</span><span class='gt-cd-cl'>jog</span></div></div>",
    }),
    "dbg_cam_en2en": ("English Related Words", {
        "run": "<div class='pos-body'><div class='runon'>runner <i>noun</i></div><div class='runon'>running <i>noun</i></div></div>",
        "happy": "<div class='pos-body'><div class='runon'>happily <i>adverb</i></div><div class='runon'>happiness <i>noun</i></div></div>",
    }),
}

buf = io.BytesIO()
with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
    for dict_id, (title, entries) in DICTS.items():
        idx, data = b"", b""
        for word in sorted(entries, key=lambda w: (w.lower(), w)):
            body = entries[word].encode()
            idx += word.encode() + b"\0" + struct.pack(">II", len(data), len(body))
            data += body
        ifo = ("StarDict's dict ifo file\nversion=2.4.2\nbookname=%s\nwordcount=%d\nidxfilesize=%d\n"
               "sametypesequence=h\n" % (title, len(entries), len(idx)))
        z.writestr("%s/%s.ifo" % (dict_id, dict_id), ifo)
        z.writestr("%s/%s.idx" % (dict_id, dict_id), idx)
        z.writestr("%s/%s.dict" % (dict_id, dict_id), data)
open("src/main/assets/dicts/dicts.zip", "wb").write(buf.getvalue())
