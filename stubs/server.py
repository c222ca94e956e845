#!/usr/bin/env python3
"""Stand-in for the app's backend (../shared/API.md's calls), for running the app here.

Not the real service. Sign-in is real in form: a six-digit code per address (printed here, as there
is no mail), tokens that expire and refresh, and a 401 for a call without a valid one. Speech is
real audio from espeak-ng (Debian's package): each voice id maps to an espeak voice, Cantonese
included, and a cloned voice is a variant of its own; a word's IPA comes from espeak-ng too.
What no package here can do - translation, explanation, gloss, recognition, cloning - is a plain
stand-in that builds its answer from the request.

    python3 stubs/server.py PORT [--ttl SECONDS]
"""
import datetime, hashlib, json, random, re, secrets, subprocess, sys, tempfile, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TTL = int(sys.argv[sys.argv.index("--ttl") + 1]) if "--ttl" in sys.argv else 3600
codes, access, refresh = {}, {}, {}  # email -> code; token -> (email, expiry); token -> email

# The app's voice ids (VOICES_EN / VOICES_YUE) as espeak-ng voices.
VOICES = {
    "en-US-JennyNeural": "en-us+f3", "en-US-GuyNeural": "en-us+m3",
    "en-GB-SoniaNeural": "en-gb+f4", "en-GB-RyanNeural": "en-gb+m7",
    "zh-HK-HiuMaanNeural": "yue+f2", "zh-HK-WanLungNeural": "yue+m2",
}
LANGS = {"en": "en-us", "yue": "yue"}


def espeak(*args):
    return subprocess.run(["espeak-ng", "-q", *args], capture_output=True, text=True).stdout.strip()


def speak(text, voice, *extra):
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        subprocess.run(["espeak-ng", "-v", voice, *extra, "-w", f.name, text], check=True)
        return open(f.name, "rb").read()


def jyutping(text):
    """espeak-ng's Cantonese phonemes, written as jyutping."""
    return " ".join(w.replace("'", "").replace("N", "ng") for w in re.findall(r"[A-Za-z']+\d", espeak("-v", "yue", "-x", text)))


def tokens(email):
    a, r = secrets.token_hex(16), secrets.token_hex(16)
    access[a] = (email, time.time() + TTL)
    refresh[r] = email
    return {"access_token": a, "refresh_token": r, "expires_in": TTL}


def translate(zh, target):
    if target == "yue":
        line = zh.rstrip("。！？!?") + "，用廣東話講。"
        return f"{line}\n{jyutping(line)}"
    return f"Here is how you say “{zh}” in English."


def heard(wav_bytes):
    """Recognition stand-in: says how long and how loud the speech was."""
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(wav_bytes); f.flush()
        with wave.open(f.name) as w:
            frames = w.readframes(w.getnframes())
            secs = w.getnframes() / w.getframerate()
    samples = [int.from_bytes(frames[i:i + 2], "little", signed=True) for i in range(0, len(frames) - 1, 2)]
    peak = max((abs(s) for s in samples), default=0)
    return f"（一段 {secs:.1f} 秒的话，最大音量 {100 * peak // 32768}%）"


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, kind="application/json"):
        data = json.dumps(body, ensure_ascii=False).encode() if kind == "application/json" and body is not None else (body or b"")
        self.send_response(status)
        if data:
            self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, retryable=False):
        self.answer(status, {"error": message, "retryable": retryable})

    def user(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        email, expiry = access.get(token, (None, 0))
        return email if time.time() < expiry else None

    def do_GET(self):
        if self.path != "/v1/clone/script":
            return self.error(404, "没有这个接口。")
        d = datetime.date.today()
        self.answer(200, {"text": f"今天是{d.year}年{d.month}月{d.day}日。我在练习用英语开会：先说结论，再讲原因，最后约好下一步。"
                                  "这段话大概二十秒，够用来记住我的声音了。"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        path = self.path
        if path.startswith("/v1/auth/") or path == "/v1/events/anon":
            body = json.loads(raw or b"{}")
            if path == "/v1/auth/code":
                email = body.get("email", "")
                if "@" not in email:
                    return self.error(400, "这个邮箱地址不对。")
                codes[email] = f"{random.randrange(10 ** 6):06d}"
                print(f"[stub] code for {email}: {codes[email]}", flush=True)
                return self.answer(200, {})
            if path == "/v1/auth/verify":
                if codes.get(body.get("email")) != body.get("code"):
                    return self.error(400, "验证码不对，再看一眼邮件。")
                del codes[body["email"]]
                return self.answer(200, tokens(body["email"]))
            if path == "/v1/auth/refresh":
                email = refresh.pop(body.get("refresh_token"), None)
                return self.answer(200, tokens(email)) if email else self.error(401, "登录过期了，重新登录一下。")
            if path == "/v1/events/anon":
                print(f"[stub] event {body.get('type')} from {self.headers.get('x-device')}", flush=True)
                return self.answer(204)
            return self.error(404, "没有这个接口。")
        if not self.user():
            return self.error(401, "登录过期了，重新登录一下。")
        if path == "/v1/asr":
            return self.answer(200, {"text": heard(raw)})
        if path == "/v1/clone":
            if len(raw) < 1000:
                return self.error(400, "录音太短了，再录一次。")
            digest = hashlib.sha1(self.headers.get("x-device", "").encode() + raw).hexdigest()
            return self.answer(200, {"voice_id": "mine-" + digest[:12]})
        body = json.loads(raw or b"{}")
        if path == "/v1/generate":
            text = translate(body.get("zh", ""), body.get("target", "en"))
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.end_headers()
            for piece in re.findall(r"\s*\S+|\s+", text):  # a chunk per word, as a model streams
                delta = {"choices": [{"delta": {"content": piece}}]}
                self.wfile.write(f"data: {json.dumps(delta, ensure_ascii=False)}\n\n".encode())
                self.wfile.flush()
            self.wfile.write(b"data: [DONE]\n\n")
            return
        if path == "/v1/explain":
            zh, translated = body.get("zh", ""), body.get("translated", "")
            return self.answer(200, {
                "why": f"「{zh}」整句意思放在前面，说成 “{translated}”，{len(translated.split())} 个词，先说结论。",
                "trap": f"别逐字翻「{zh[:4]}」。" if len(zh) > 4 else None,
                "jyutping": jyutping(translated.splitlines()[0]) if body.get("target") == "yue" else None,
            })
        if path == "/v1/ipa":
            word, sentence = body.get("word", ""), body.get("sentence", "")
            ipa = espeak("-v", LANGS.get(body.get("target"), "en-us"), "--ipa", word)
            return self.answer(200, {"ipa": f"/{ipa}/", "gloss": f"“{word}”，出自：{sentence}"})
        if path == "/v1/tts":
            voice = VOICES.get(body.get("voice"), LANGS.get(body.get("lang"), "en-us"))
            return self.answer(200, speak(body.get("text", ""), voice), "audio/wav")
        if path == "/v1/tts/mine":
            vid = body.get("voice_id", "")
            if not vid.startswith("mine-"):
                return self.error(404, "没有这个声音。")
            pitch = str(20 + int(hashlib.sha1(vid.encode()).hexdigest(), 16) % 60)  # each clone its own pitch
            return self.answer(200, speak(body.get("text", ""), LANGS.get(body.get("lang"), "en-us") + "+whisper", "-p", pitch), "audio/wav")
        self.error(404, "没有这个接口。")

    def log_message(self, fmt, *args):
        print("[stub]", fmt % args, flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1])
    print(f"[stub] backend stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
