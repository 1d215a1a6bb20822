#!/usr/bin/env python3
"""Stand-in for the game's server and for a player's game client, used to run the proxy on this
machine. It is no game: it speaks only the framing, handshake, login and plugin messages that the
proxy follows, on 127.0.0.1.

    python3 stubs/game.py server [port]   the game's server, default port 25565
    python3 stubs/game.py client [port]   a player's client, default port 25555 (the proxy)
"""
import socket
import struct
import sys
import threading
import zlib

THRESHOLD = 64


def varint(value):
    value &= 0xFFFFFFFF
    out = bytearray()
    while value & ~0x7F:
        out.append(value & 0x7F | 0x80)
        value >>= 7
    out.append(value)
    return bytes(out)


def string(text):
    data = text.encode()
    return varint(len(data)) + data


class Reader:
    """Reads the fields of one packet."""

    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, count=None):
        end = len(self.data) if count is None else self.pos + count
        chunk, self.pos = self.data[self.pos:end], end
        return chunk

    def varint(self):
        value = shift = 0
        while True:
            byte = self.take(1)[0]
            value |= (byte & 0x7F) << shift
            if not byte & 0x80:
                return value - (1 << 32) if value >= 1 << 31 else value
            shift += 7

    def string(self):
        return self.take(self.varint()).decode()

    def ushort(self):
        return struct.unpack(">H", self.take(2))[0]


class Connection:
    """Frames packets as the proxy does: VarInt length, then the packet, compressed once
    Set Compression has given a threshold."""

    def __init__(self, sock):
        self.sock, self.stream, self.threshold = sock, sock.makefile("rb"), -1

    def send(self, packet_id, body):
        packet = varint(packet_id) + body
        if self.threshold >= 0:
            if len(packet) < self.threshold:
                packet = varint(0) + packet
            else:
                packet = varint(len(packet)) + zlib.compress(packet)
        self.sock.sendall(varint(len(packet)) + packet)

    def receive(self):
        """Returns (id, Reader over the body), or None once the peer has closed."""
        length = shift = 0
        while True:
            byte = self.stream.read(1)
            if not byte:
                return None
            length |= (byte[0] & 0x7F) << shift
            if not byte[0] & 0x80:
                break
            shift += 7
        reader = Reader(self.stream.read(length))
        if self.threshold >= 0 and reader.varint():
            reader = Reader(zlib.decompress(reader.take()))
        return reader.varint(), reader


def describe(packet_id, reader, channel_id):
    channel = reader.string() if packet_id == channel_id else None
    body = reader.take()
    return f"packet {packet_id} channel {channel} body {len(body)} bytes {body[:16]!r}", channel, body


def serve(sock):
    conn = Connection(sock)
    _, handshake = conn.receive()
    print(f"handshake: protocol {handshake.varint()} address {handshake.string()} "
          f"port {handshake.ushort()} next state {handshake.varint()}", flush=True)
    name = conn.receive()[1].string()
    print(f"login start: {name}", flush=True)
    conn.send(3, varint(THRESHOLD))
    conn.threshold = THRESHOLD
    conn.send(2, bytes(16) + string(name) + varint(0))
    conn.send(23, string("minecraft:brand") + string("stand-in"))
    while (packet := conn.receive()) is not None:
        text, channel, body = describe(*packet, 13)
        print(text, flush=True)
        if channel is not None:
            conn.send(23, string(channel) + body)
    print(f"{name} left", flush=True)
    sock.close()


def server(port):
    listener = socket.create_server(("127.0.0.1", port))
    print(f"stand-in server on {port}", flush=True)
    while True:
        sock, _ = listener.accept()
        threading.Thread(target=serve, args=(sock,), daemon=True).start()


def client(port):
    sock = socket.create_connection(("127.0.0.1", port))
    sock.settimeout(2)
    conn = Connection(sock)
    conn.send(0, varint(762) + string("localhost") + struct.pack(">H", port) + varint(2))
    conn.send(0, string("player"))
    playing = False
    try:
        while (packet := conn.receive()) is not None:
            packet_id, reader = packet
            if not playing and packet_id == 3:
                conn.threshold = reader.varint()
                print(f"set compression: {conn.threshold}", flush=True)
            elif not playing and packet_id == 2:
                reader.take(16)
                print(f"login success: {reader.string()}", flush=True)
                playing = True
                conn.send(13, string("test:echo") + b"hello")
                conn.send(13, string("test:long") + bytes(range(256)) + bytes(44))
            else:
                print(describe(packet_id, reader, 23)[0], flush=True)
    except socket.timeout:
        pass
    sock.close()
    print("closed", flush=True)


if __name__ == "__main__":
    mode = sys.argv[1] if len(sys.argv) > 1 else ""
    if mode not in ("server", "client"):
        sys.exit(__doc__)
    port = int(sys.argv[2]) if len(sys.argv) > 2 else (25565 if mode == "server" else 25555)
    (server if mode == "server" else client)(port)
