#!/usr/bin/env python3
"""Local stand-in for the OpenAI, Anthropic and Gemini APIs (not the real services).

It speaks the part of each provider's wire format that AiStudio uses: the model lists
(GET /v1/models, GET /v1beta/models), the OpenAI Responses API (POST /v1/responses),
Anthropic Messages (POST /v1/messages) and Gemini generateContent. No streaming: AiStudio
reads whole replies. Each answer is computed from the request: a chat reply describes the
last user request; when the instructions ask for a JSON file proposal, it edits a file from
the sent context (`ersetze "A" durch "B"` / `replace "A" with "B"`, else a comment line).

Start: python3 stubs/ai-provider/server.py PORT   (prints http://127.0.0.1:PORT)
Point the server or IDE at it: java -Dkdt.ai.base=http://127.0.0.1:PORT ...

Dispatch: ROUTES lists (method, path pattern, handler); add a line there for a new endpoint.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

MODELS = {
    "openai": [("gpt-5", "GPT-5"), ("gpt-5-mini", "GPT-5 mini"), ("o3", "o3")],
    "anthropic": [("claude-sonnet-4-5", "Claude Sonnet 4.5"), ("claude-haiku-4-5", "Claude Haiku 4.5")],
    "gemini": [("gemini-2.5-pro", "Gemini 2.5 Pro"), ("gemini-2.5-flash", "Gemini 2.5 Flash")],
}


def tokens(text):
    return max(1, len(text) // 4)


def files_in(text):
    """The project files AiStudio put into the prompt as --- FILE path --- ... --- END FILE ---."""
    found = [(m.group(1), m.group(2)) for m in re.finditer(r"--- FILE (.+?) ---\n(.*?)\n--- END FILE ---", text, re.S)]
    return found + [(m.group(1), "") for m in re.finditer(r"--- FILE (.+?) \(empty\) ---", text)]


def request_line(text):
    """The user's request: AiStudio's "Current user request:" / "Task:" line, else the last line."""
    m = re.search(r"(?:Current user request|Task): (.*)", text)
    if m:
        return m.group(1).strip()
    lines = [line for line in text.splitlines() if line.strip()]
    return lines[-1].strip() if lines else ""


def proposal(text):
    """A JSON proposal {summary, files}: one file of the context changed as the task asks."""
    task, files = request_line(text), files_in(text)
    if not files:
        return {"summary": "Keine Projektdatei im Kontext.", "files": []}
    path, content = next(((p, c) for p, c in files if p in task), files[0])
    m = re.search(r'(?:ersetze|replace)\s+"([^"]*)"\s+(?:durch|with)\s+"([^"]*)"', task, re.I)
    if m and m.group(1) in content:
        new, summary = content.replace(m.group(1), m.group(2)), "%s: \"%s\" durch \"%s\" ersetzt (%d Stelle(n))." % (path, m.group(1), m.group(2), content.count(m.group(1)))
    else:
        new, summary = content + ("" if content.endswith("\n") or not content else "\n") + "// " + task + "\n", "%s: Aufgabe als Kommentar ergänzt." % path
    return {"summary": summary, "files": [{"path": path, "content": new}]}


def answer(model, system, text):
    """The reply text computed from the instructions and the user's text."""
    if '"files"' in system or "keys summary" in system:
        return json.dumps(proposal(text), ensure_ascii=False)
    request = request_line(text)
    words = re.findall(r"\w+", request)
    names = [p for p, _ in files_in(text)]
    reply = "### Antwort von %s\n\nDeine Anfrage: *%s*\n\n- Wörter: %d, Zeichen: %d\n- Längstes Wort: `%s`\n- Rückwärts: %s\n- Projektdateien im Kontext: %s\n" % (
        model, request, len(words), len(request), max(words, key=len) if words else "", request[::-1], ", ".join(names) or "keine")
    return reply


def openai_models(h, query, body):
    h.reply(200, {"object": "list", "data": [{"id": i, "object": "model", "created": 1700000000, "owned_by": "stand-in"} for i, _ in MODELS["openai"]]})


def anthropic_models(h, query, body):
    limit = int(query.get("limit", ["20"])[0])
    data = [{"type": "model", "id": i, "display_name": n, "created_at": "2025-01-01T00:00:00Z"} for i, n in MODELS["anthropic"]][:limit]
    h.reply(200, {"data": data, "has_more": False, "first_id": data[0]["id"] if data else None, "last_id": data[-1]["id"] if data else None})


def models(h, query, body):
    """GET /v1/models is OpenAI's and Anthropic's path; the anthropic-version header tells them apart."""
    if h.headers.get("anthropic-version"):
        return anthropic_models(h, query, body) if h.key("x-api-key", "anthropic") else None
    if h.key("Authorization", "openai"):
        openai_models(h, query, body)


def gemini_models(h, query, body):
    if not h.key("x-goog-api-key", "gemini"):
        return
    size = int(query.get("pageSize", ["50"])[0])
    h.reply(200, {"models": [{"name": "models/" + i, "displayName": n, "supportedGenerationMethods": ["generateContent", "countTokens"]} for i, n in MODELS["gemini"]][:size]})


def openai_responses(h, query, body):
    if not h.key("Authorization", "openai"):
        return
    text = body.get("input") if isinstance(body.get("input"), str) else "\n".join(
        part.get("text", "") for item in body.get("input", []) for part in (item.get("content") if isinstance(item.get("content"), list) else [{"text": item.get("content", "")}]))
    out = answer(body.get("model", ""), body.get("instructions", "") or "", text)
    h.reply(200, {"id": "resp_%d" % time.time_ns(), "object": "response", "status": "completed", "model": body.get("model"),
                  "output": [{"type": "message", "role": "assistant", "content": [{"type": "output_text", "text": out}]}],
                  "usage": {"input_tokens": tokens(text), "output_tokens": tokens(out)}})


def anthropic_messages(h, query, body):
    if not h.key("x-api-key", "anthropic"):
        return
    last = (body.get("messages") or [{}])[-1].get("content", "")
    text = last if isinstance(last, str) else "\n".join(part.get("text", "") for part in last)
    system = body.get("system", "")
    out = answer(body.get("model", ""), system if isinstance(system, str) else " ".join(p.get("text", "") for p in system), text)
    h.reply(200, {"id": "msg_%d" % time.time_ns(), "type": "message", "role": "assistant", "model": body.get("model"),
                  "content": [{"type": "text", "text": out}], "stop_reason": "end_turn",
                  "usage": {"input_tokens": tokens(text), "output_tokens": tokens(out)}})


def gemini_generate(h, query, body):
    if not h.key("x-goog-api-key", "gemini"):
        return
    model = h.path.split("/models/", 1)[1].rsplit(":", 1)[0]
    text = "\n".join(p.get("text", "") for p in ((body.get("contents") or [{}])[-1].get("parts") or []))
    system = " ".join(p.get("text", "") for p in (body.get("systemInstruction") or {}).get("parts", []))
    out = answer(model, system, text)
    h.reply(200, {"candidates": [{"content": {"role": "model", "parts": [{"text": out}]}, "finishReason": "STOP", "index": 0}],
                  "usageMetadata": {"promptTokenCount": tokens(text), "candidatesTokenCount": tokens(out), "totalTokenCount": tokens(text) + tokens(out)},
                  "modelVersion": model})


ROUTES = [
    ("GET", r"/v1/models", models),
    ("GET", r"/v1beta/models", gemini_models),
    ("POST", r"/v1/responses", openai_responses),
    ("POST", r"/v1/messages", anthropic_messages),
    ("POST", r"/v1beta/models/[^/]+:generateContent", gemini_generate),
]
ROUTES[:0] = __import__("agents").routes(sys.modules[__name__])  # the CLI agents' streaming calls (agents.py)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def key(self, header, provider):
        """A request without a key gets the provider's 401, as the real service would answer."""
        value = (self.headers.get(header) or "").strip()
        if value.startswith("Bearer "):
            value = value[7:].strip()
        if value:
            return True
        self.reply(401, {"error": {"message": "missing API key", "type": "authentication_error", "code": 401, "provider": provider}})
        return False

    def reply(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        self.path = url.path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply(400, {"error": {"message": "invalid JSON body", "type": "invalid_request_error"}})
        for method, pattern, handler in ROUTES:
            if method == self.command and re.fullmatch(pattern, url.path):
                return handler(self, parse_qs(url.query), body)
        self.reply(404, {"error": {"message": "no stand-in for %s %s" % (self.command, url.path), "type": "not_found_error"}})

    do_GET = do_POST = do_DELETE = route

    def log_message(self, fmt, *args):
        sys.stderr.write("ai-provider %s\n" % (fmt % args))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
