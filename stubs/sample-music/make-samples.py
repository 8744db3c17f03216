# Writes the sample songs AppStart plays by default: 61-second 2 kHz mono tones (the app hides clips shorter than 60 s by default) with their tags in a LIST/INFO chunk.
import struct, math
songs = [
 ("01-morning-light.wav", "Morning Light", "The Daybreaks", "First Rays", "Pop", 1, 440),
 ("02-evening-tide.wav", "Evening Tide", "The Daybreaks", "First Rays", "Pop", 2, 523),
 ("03-stone-road.wav", "Stone Road", "Hollow Pines", "Timber", "Rock", 1, 330),
 ("04-blue-hour.wav", "Blue Hour", "Mira Sol", "Night Notes", "Jazz", 1, 392),
]
def chunk(tag, data):
    return tag + struct.pack("<I", len(data)) + data + (b"\0" if len(data) % 2 else b"")
for fn, title, artist, album, genre, track, freq in songs:
    rate, secs = 2000, 61
    pcm = bytes(int(128 + 60*math.sin(2*math.pi*freq*i/rate)) for i in range(rate*secs))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    info = b"INFO"
    for k, v in (("INAM", title), ("IART", artist), ("IPRD", album), ("IGNR", genre), ("ITRK", str(track))):
        info += chunk(k.encode(), v.encode())
    body = b"WAVE" + chunk(b"fmt ", fmt) + chunk(b"data", pcm) + chunk(b"LIST", info)
    open(fn, "wb").write(b"RIFF" + struct.pack("<I", len(body)) + body)
