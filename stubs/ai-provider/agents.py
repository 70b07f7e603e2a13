"""The CLI agents' calls to the AI provider stand-in (not the real services); server.py imports it.

The agents (Codex CLI, Claude Code, Gemini CLI) stream their model calls: Codex the OpenAI Responses
API (POST /v1/responses with "stream": true, server-sent events), Claude Code Anthropic Messages
(POST /v1/messages with "stream": true), Gemini CLI streamGenerateContent (?alt=sse). Requests without
"stream" go on to server.py's handlers. The reply text is server.answer() of the user's text. When the
text names a project folder (CliAssistant's "WORKSPACE: ..."), the first reply is a tool call that the
agent runs in its working folder: `ersetze "A" durch "B"` in edit mode replaces A by B in the project's
files, else the folder is listed; the next reply adds what was done and the command's output.
"""
import json
import re
import shlex
import time

S = None  # server.py's module, for answer(), tokens() and the non-streaming handlers


def routes(server):
    global S
    S = server
    return [("POST", r"/v1/responses", codex_responses), ("POST", r"/v1/messages", claude_messages),
            ("POST", r"/v1beta/models/[^/]+:streamGenerateContent", gemini_stream)]


def sse(h, events):
    """Sends (event name or None, JSON value) pairs as server-sent events on a closing connection."""
    h.send_response(200)
    h.send_header("Content-Type", "text/event-stream")
    h.send_header("Cache-Control", "no-cache")
    h.send_header("Connection", "close")
    h.end_headers()
    h.close_connection = True
    for name, value in events:
        h.wfile.write((("event: %s\n" % name if name else "") + "data: %s\n\n" % json.dumps(value, ensure_ascii=False)).encode("utf-8"))
        h.wfile.flush()


def pieces(text):
    return re.findall(r"\S+\s*|\s+", text) or [""]


def command_for(text, cwd, writable):
    """(title, shell command) the agent runs for this text, or None when no project folder is named."""
    if "WORKSPACE:" not in text or not cwd:
        return None
    m = re.search(r'(?:ersetze|replace)\s+"([^"]+)"\s+(?:durch|with)\s+"([^"]*)"', S.request_line(text), re.I)
    if m and writable:
        find, put = m.group(1), m.group(2)
        perl = "s/\\Q%s\\E/%s/g" % (find.replace("/", "\\/"), put.replace("\\", "\\\\").replace("/", "\\/").replace("$", "\\$").replace("@", "\\@"))
        return ("Im Projektordner \u201e%s\u201c durch \u201e%s\u201c ersetzt" % (find, put),
                "grep -rlF --exclude-dir=.git -e %s . | while read -r f; do perl -pi -e %s \"$f\" && echo \"geändert: $f\"; done; true" % (shlex.quote(find), shlex.quote(perl)))
    return "Inhalt des Arbeitsordners", "pwd; ls -1A"


def finish(model, text, ran):
    text = re.split(r"\n\n(?:WORKSPACE: |Only use supplied text; )", text)[0]  # without CliAssistant's closing instructions
    out = S.answer(model, text, text)
    if ran:
        out += "\n**%s:**\n\n```\n%s\n```\n" % ran
    return out


# --- Codex: OpenAI Responses API, streaming -------------------------------------------------

def codex_text(item):
    content = item.get("content")
    return "\n".join(p.get("text", "") for p in content if isinstance(p, dict)) if isinstance(content, list) else str(content or "")


def codex_responses(h, query, body):
    if not body.get("stream"):
        return S.openai_responses(h, query, body)
    if not h.key("Authorization", "openai"):
        return
    items = body.get("input") if isinstance(body.get("input"), list) else [{"type": "message", "role": "user", "content": str(body.get("input", ""))}]
    users = [codex_text(i) for i in items if i.get("type") == "message" and i.get("role") == "user"]
    context = next((u for u in users if "<environment_context>" in u), "")
    text = "\n".join(u for u in users if "<environment_context>" not in u)
    cwd = (re.search(r"<cwd>(.*?)</cwd>", context) or [None, None])[1]
    writable = 'access="write"' in context
    outputs = [i for i in items if i.get("type") in ("custom_tool_call_output", "function_call_output")]
    rid, mid, model = "resp_%d" % time.time_ns(), "msg_%d" % time.time_ns(), body.get("model", "")
    command = None if outputs else command_for(text, cwd, writable)
    if command:
        item = {"type": "custom_tool_call", "id": "ctc_%d" % time.time_ns(), "status": "completed", "call_id": "call_%d" % time.time_ns(),
                "name": "exec", "input": "const r = await tools.exec_command({cmd: %s});\ntext(r);" % json.dumps(command[1], ensure_ascii=False)}
        events = [("response.output_item.added", {"type": "response.output_item.added", "output_index": 0, "item": item})]
    else:
        ran = None
        if outputs:
            output = outputs[-1].get("output")
            output = "\n".join(p.get("text", "") for p in output if isinstance(p, dict)) if isinstance(output, list) else str(output)
            result = re.search(r"^\{.*\}$", output, re.M)  # exec_command's result line: {"exit_code":..,"output":..}
            output = json.loads(result.group(0)).get("output", output) if result else output
            ran = ((command_for(text, cwd, writable) or ["Ausgabe"])[0], output.strip())
        out = finish(model, text, ran)
        item = {"type": "message", "id": mid, "status": "completed", "role": "assistant", "content": [{"type": "output_text", "text": out, "annotations": []}]}
        events = [("response.output_item.added", {"type": "response.output_item.added", "output_index": 0, "item": dict(item, status="in_progress", content=[])})]
        events += [("response.output_text.delta", {"type": "response.output_text.delta", "item_id": mid, "output_index": 0, "content_index": 0, "delta": p}) for p in pieces(out)]
    usage = {"input_tokens": S.tokens(text), "input_tokens_details": {"cached_tokens": 0}, "output_tokens": S.tokens(json.dumps(item)),
             "output_tokens_details": {"reasoning_tokens": 0}, "total_tokens": S.tokens(text) + S.tokens(json.dumps(item))}
    response = {"id": rid, "object": "response", "created_at": int(time.time()), "status": "in_progress", "model": model, "output": []}
    sse(h, [("response.created", {"type": "response.created", "response": response})] + events
        + [("response.output_item.done", {"type": "response.output_item.done", "output_index": 0, "item": item}),
           ("response.completed", {"type": "response.completed", "response": dict(response, status="completed", output=[item], usage=usage)})])


# --- Claude Code: Anthropic Messages, streaming ------------------------------------------------

def claude_text(body):
    parts = []
    for message in body.get("messages") or []:
        content = message.get("content")
        if message.get("role") == "user":
            parts += [content] if isinstance(content, str) else [p.get("text", "") for p in content if isinstance(p, dict) and p.get("type") == "text"]
    return "\n".join(parts)


def claude_messages(h, query, body):
    if not body.get("stream"):
        return S.anthropic_messages(h, query, body)
    if not h.key("x-api-key", "anthropic"):
        return
    text, model, mid = claude_text(body), body.get("model", ""), "msg_%d" % time.time_ns()
    out = finish(model, text, None)
    start = {"id": mid, "type": "message", "role": "assistant", "model": model, "content": [], "stop_reason": None, "stop_sequence": None,
             "usage": {"input_tokens": S.tokens(text), "output_tokens": 1}}
    sse(h, [("message_start", {"type": "message_start", "message": start}),
            ("content_block_start", {"type": "content_block_start", "index": 0, "content_block": {"type": "text", "text": ""}})]
        + [("content_block_delta", {"type": "content_block_delta", "index": 0, "delta": {"type": "text_delta", "text": p}}) for p in pieces(out)]
        + [("content_block_stop", {"type": "content_block_stop", "index": 0}),
           ("message_delta", {"type": "message_delta", "delta": {"stop_reason": "end_turn", "stop_sequence": None}, "usage": {"output_tokens": S.tokens(out)}}),
           ("message_stop", {"type": "message_stop"})])


# --- Gemini CLI: streamGenerateContent ---------------------------------------------------------

def gemini_stream(h, query, body):
    if not h.key("x-goog-api-key", "gemini"):
        return
    model = h.path.split("/models/", 1)[1].rsplit(":", 1)[0]
    text = "\n".join(p.get("text", "") for c in body.get("contents") or [] if c.get("role") == "user"
                     for p in c.get("parts") or [] if "<session_context>" not in p.get("text", ""))
    out = finish(model, text, None)
    chunks = [{"candidates": [{"content": {"role": "model", "parts": [{"text": p}]}, "index": 0}], "modelVersion": model} for p in pieces(out)]
    chunks[-1]["candidates"][0]["finishReason"] = "STOP"
    chunks[-1]["usageMetadata"] = {"promptTokenCount": S.tokens(text), "candidatesTokenCount": S.tokens(out), "totalTokenCount": S.tokens(text) + S.tokens(out)}
    sse(h, [(None, c) for c in chunks])
