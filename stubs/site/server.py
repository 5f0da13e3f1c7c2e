#!/usr/bin/env python3
# Stand-in for the content site the reader app reads (articles, comments, users, groups, sign-in,
# images), used for running the app and its tests locally. It serves made-up data from data.json
# beside this file plus the state that requests add (comments, replies, likes, memberships), kept in
# memory only. Python 3 standard library only.
#
# Start: python3 stubs/site/server.py [--port-http 80] [--port-https 443]
# Hosts: stubs/site/hosts (JVM: -Djdk.net.hosts.file=stubs/site/hosts
#        -Djavax.net.ssl.trustStore=stubs/site/run/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit)
import argparse
import hashlib
import hmac
import html
import json
import os
import re
import secrets
import signal
import ssl
import struct
import subprocess
import sys
import threading
import traceback
import zlib
from collections import OrderedDict
from datetime import datetime, timedelta, timezone
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
TZ = timezone(timedelta(hours=8))
UKEY_COOKIE = "_32353_ukey"
TOKEN_COOKIE = "_32353_access_token"
SESSION_COOKIE = "sessionid"
MAX_BODY = 1 << 20
MAX_LIMIT = 999
HOT_PAGE = 20          # www.guokr.com/group/ and /group/explore/{type}
RANK_PAGE = 5          # /group/rank/popular
RANK_TOP = 10          # the other rank types, one page


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


class Response:
    def __init__(self, status=200, body=b"", ctype="text/html; charset=utf-8", headers=None):
        self.status, self.body, self.ctype = status, body, ctype
        self.headers = headers or []


def now_iso():
    return datetime.now(TZ).isoformat(timespec="seconds")


def mix(*parts):
    """Stable small hash used to spread the generated data."""
    return int(hashlib.md5("|".join(map(str, parts)).encode()).hexdigest()[:8], 16)


def esc(s):
    return html.escape(str(s), quote=True)


def to_html(text):
    """Escapes a submitted text, keeps a few plain tags, turns the app's BBCode quote into HTML."""
    t = html.escape(text, quote=False)
    t = re.sub(r"&lt;(/?)(p|b|i|br|blockquote)\s*/?&gt;", r"<\1\2>", t)
    t = re.sub(r"\[(/?)(blockquote|b|i)\]", r"<\1\2>", t)
    t = re.sub(r"\[color=(#[0-9a-fA-F]{3,6})\]", r'<span style="color:\1">', t)
    t = t.replace("[/color]", "</span>").replace("\r\n", "\n").replace("\n", "<br />")
    t = t.replace("</blockquote><br />", "</blockquote>")
    quote = ""
    if t.startswith("<blockquote>") and "</blockquote>" in t:
        cut = t.rindex("</blockquote>") + len("</blockquote>")
        quote, t = t[:cut], t[cut:]
    return quote + (t if t.startswith("<p>") or not t else "<p>" + t + "</p>")


def plain(text):
    return re.sub(r"<[^>]*>|\[/?[a-z]+(=[^\]]*)?\]", "", text).strip()


def page_html(title, body):
    return ('<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>%s</title></head>\n<body>\n%s\n'
            '</body></html>\n' % (esc(title), body)).encode()


class Site:
    """All data and state. App.handle holds self.lock around every request."""

    def __init__(self, data):
        self.lock = threading.RLock()
        self.secret = data["secret"].encode()
        self.img1, self.img2 = data["image_hosts"][0], data["image_hosts"][-1]
        self.users = OrderedDict((u["ukey"], u) for u in data["users"])
        self.tokens = {self.access_token(k): k for k in self.users}
        self.minisites = OrderedDict((m["key"], m) for m in data["minisites"])
        self.subjects = OrderedDict((s["key"], s) for s in data["subjects"])
        self.channels = OrderedDict((c["key"], c) for c in data["channels"])
        self.explore_types = [e["key"] for e in data["explore_types"]]
        self.articles = OrderedDict()
        self.comments = {}
        ulist = list(self.users)
        cid = 50001
        for i, a in enumerate(data["articles"]):
            a = dict(a, index=i)
            self.articles[a["id"]] = a
            base = datetime.fromisoformat(a["date"])
            lst = self.comments[a["id"]] = []
            for k in range(a["comments"]):
                text = data["comment_texts"][mix(a["id"], k) % len(data["comment_texts"])]
                if k % 5 == 4:
                    text = "[blockquote][color=#999999]%s[/color][/blockquote]\n%s" % (lst[-1]["content"], text)
                when = base + timedelta(minutes=37 * (k + 1) + mix(a["id"], k, "m") % 30)
                lst.append(dict(id=cid, article_id=a["id"], ukey=ulist[(i + k + 1) % len(ulist)],
                                content=text, date=when.isoformat(), likes=mix(cid) % 7))
                cid += 1
        self.next_comment = cid
        self.bodies = data["body_templates"]
        self.groups = OrderedDict()
        self.members = {}
        self.posts = OrderedDict()
        self.replies = {}
        self.likes = {}
        pid, rid = 300001, 700001
        start = datetime(2015, 1, 1, 8, 0, tzinfo=TZ)
        for gi, g in enumerate(data["groups"]):
            self.groups[g["id"]] = g
            self.members[g["id"]] = set(g["members"])
            for k in range(g["posts"]):
                tt = data["post_titles"]
                title = tt[k % len(tt)].format(topic=g["topic"])
                if k >= len(tt):
                    title += "（%d）" % (k // len(tt) + 1)
                body = data["post_bodies"][mix(pid, "b") % len(data["post_bodies"])].format(topic=g["topic"])
                body = "<p>%s</p>" % esc(body)
                if k % 4 == 0:
                    body += '<p><img src="http://%s/post/%d/photo-1.png" alt="" /></p>' % (self.img2, pid)
                created = start + timedelta(hours=29 * k + 7 * gi + mix(pid) % 5, minutes=mix(pid, "min") % 60)
                self.posts[pid] = dict(id=pid, group_id=g["id"], ukey=ulist[mix(pid, "u") % len(ulist)],
                                       title=title, html=body, date=created.isoformat(), is_stick=(k == 0),
                                       is_digest=(k % 7 == 3), recommends=mix(pid, "r") % 25)
                self.likes[pid] = set()
                n = g["reply_counts"].get(str(k), mix(pid, "n") % 9)
                lst = self.replies[pid] = []
                for j in range(n):
                    text = data["reply_texts"][mix(pid, j) % len(data["reply_texts"])]
                    when = created + timedelta(minutes=53 * (j + 1) + mix(pid, j, "m") % 40)
                    lst.append(dict(id=rid, post_id=pid, ukey=ulist[mix(pid, j, "u") % len(ulist)],
                                    html="<p>%s</p>" % esc(text), date=when.isoformat(), likes=mix(rid) % 5))
                    rid += 1
                pid += 1
        self.next_reply = rid
        self.sessions = OrderedDict()   # session id -> csrf token
        self.csrf = {}                  # csrf token -> session id

    # ---- users and login -------------------------------------------------------------------
    def access_token(self, ukey):
        return hmac.new(self.secret, b"access:" + ukey.encode(), hashlib.sha256).hexdigest()[:40]

    def user_by_token(self, token):
        return self.tokens.get(token or "")

    def user_by_cookies(self, cookies):
        ukey = cookies.get(UKEY_COOKIE)
        if ukey in self.users and self.user_by_token(cookies.get(TOKEN_COOKIE)) == ukey:
            return ukey
        return None

    def check_login(self, name, password):
        for u in self.users.values():
            if name in (u["username"], u["ukey"], u["nickname"]):
                return u["ukey"] if password and password == u["password"] else None
        return None

    def session(self, sid):
        """Returns (session id, csrf token), making a new session unless sid is known."""
        with self.lock:
            if sid not in self.sessions:
                sid = secrets.token_hex(16)
                token = secrets.token_hex(16)
                self.sessions[sid] = token
                self.csrf[token] = sid
                while len(self.sessions) > 20000:
                    _, old = self.sessions.popitem(last=False)
                    self.csrf.pop(old, None)
            return sid, self.sessions[sid]

    # ---- JSON shapes -------------------------------------------------------------------------
    def author_json(self, ukey):
        u = self.users[ukey]
        img = "http://%s/avatar/%s/" % (self.img1, ukey)
        return {"ukey": ukey, "nickname": u["nickname"], "title": u["title"], "gender": u["gender"],
                "url": "http://www.guokr.com/i/%s/" % ukey,
                "resource_url": "http://apis.guokr.com/community/user/%s.json" % ukey,
                "followers_count": u["followers_count"], "is_title_authorized": u["is_title_authorized"],
                "avatar": {"large": img + "large_160x160.png", "normal": img + "normal_48x48.png",
                           "small": img + "small_24x24.png"}}

    def user_json(self, ukey):
        u = self.users[ukey]
        d = self.author_json(ukey)
        posts = sum(1 for p in self.posts.values() if p["ukey"] == ukey)
        n = mix(ukey)
        d.update({"introduction": u["introduction"], "city": u["city"], "area": "中国",
                  "date_created": u["date_created"], "posts_count": posts,
                  "followings_count": n % 90, "answers_count": n % 40, "answer_supports_count": n % 300,
                  "questions_count": n % 15, "activities_count": n % 500, "blogs_count": n % 6,
                  "baskets_count": n % 4, "blog_title": "%s的博客" % u["nickname"],
                  "blog_url": "http://www.guokr.com/blog/%s/" % ukey,
                  "badge_counts": {"gold": n % 2, "silver": n % 3, "copper": n % 5,
                                   "total": n % 2 + n % 3 + n % 5},
                  "taggings": [self.subjects[k]["name"] for k in list(self.subjects)[n % 5:n % 5 + 2]]})
        return d

    def minisite_json(self, key):
        m = self.minisites[key]
        return {"key": key, "name": m["name"], "introduction": m["introduction"],
                "date_created": m["date_created"], "url": "http://www.guokr.com/site/%s/" % key,
                "icon": "http://%s/site/%s/icon_64x64.png" % (self.img1, key)}

    def subject_json(self, key):
        return {"key": key, "name": self.subjects[key]["name"], "date_created": "2010-10-01T10:00:00+08:00",
                "url": "http://www.guokr.com/scientific/subject/%s/" % key,
                "articles_count": sum(1 for a in self.articles.values() if a["subject"] == key)}

    def channel_json(self, key):
        return {"key": key, "name": self.channels[key]["name"], "date_created": "2010-10-01T10:00:00+08:00",
                "url": "http://www.guokr.com/scientific/channel/%s/" % key,
                "articles_count": sum(1 for a in self.articles.values() if key in a["channels"])}

    def article_content(self, a):
        subject = self.subjects[a["subject"]]["name"]
        picks = [0, 1 + a["id"] % 2, 3, 4 + a["id"] % 2]
        fields = {"title": esc(a["title"]), "summary": esc(a["summary"]), "subject": esc(subject),
                  "tag": esc(a["tags"][0]), "image": "http://%s/article/%d/figure-1.png" % (self.img2, a["id"])}
        return "".join(self.bodies[i].format(**fields) for i in picks)

    def article_json(self, a, content=False):
        aid = a["id"]
        image = "http://%s/article/%d/cover_600x400.png" % (self.img2, aid)
        modified = (datetime.fromisoformat(a["date"]) + timedelta(hours=2)).isoformat()
        d = {"id": aid, "title": a["title"], "title_hide": a["title"], "summary": a["summary"],
             "preface": a["summary"], "url": "http://www.guokr.com/article/%d/" % aid,
             "resource_url": "http://apis.guokr.com/minisite/article/%d.json" % aid,
             "image": image, "small_image": "http://%s/article/%d/small_120x120.png" % (self.img2, aid),
             "image_description": a["tags"][0], "image_info": {"url": image, "width": 600, "height": 400},
             "date_published": a["date"], "date_created": a["date"], "date_modified": modified,
             "is_replyable": True, "is_show_summary": False, "is_author_external": False,
             "copyright": "owned_by_author", "author": self.author_json(a["author"]),
             "ukey_author": a["author"], "minisite_key": a["minisite"],
             "minisite": self.minisite_json(a["minisite"]), "subject_key": a["subject"],
             "subject": self.subject_json(a["subject"]),
             "channel_keys": list(a["channels"]), "channels": [self.channel_json(c) for c in a["channels"]],
             "tags": list(a["tags"]), "recommends_count": a["recommends"],
             "replies_count": len(self.comments[aid])}
        if content:
            d["content"] = self.article_content(a)
        return d

    def comment_json(self, c):
        return {"id": c["id"], "article_id": c["article_id"], "content": c["content"],
                "html": to_html(c["content"]), "liking_count": c["likes"], "current_user_has_liked": False,
                "url": "http://www.guokr.com/article/%d/#reply%d" % (c["article_id"], c["id"]),
                "resource_url": "http://apis.guokr.com/minisite/article_reply/%d.json" % c["id"],
                "date_created": c["date"], "author": self.author_json(c["ukey"])}

    def post_json(self, p):
        g = self.groups[p["group_id"]]
        replies = self.replies[p["id"]]
        return {"id": p["id"], "title": p["title"], "html": p["html"], "summary": plain(p["html"])[:80],
                "url": "http://www.guokr.com/post/%d/" % p["id"],
                "resource_url": "http://apis.guokr.com/group/post/%d.json" % p["id"],
                "date_created": p["date"], "date_last_replied": replies[-1]["date"] if replies else p["date"],
                "ukey_author": p["ukey"], "author": self.author_json(p["ukey"]),
                "replies_count": len(replies), "recommends_count": p["recommends"],
                "is_replyable": True, "is_stick": p["is_stick"], "is_digest": p["is_digest"],
                "group": {"id": g["id"], "name": g["name"], "url": "http://www.guokr.com/group/%d/" % g["id"]}}

    def reply_json(self, r):
        return {"id": r["id"], "post_id": r["post_id"], "html": r["html"], "date_created": r["date"],
                "likings_count": r["likes"], "url": "http://www.guokr.com/post/%d/#reply%d" % (r["post_id"], r["id"]),
                "resource_url": "http://apis.guokr.com/group/post_reply/%d.json" % r["id"],
                "author": self.author_json(r["ukey"])}

    def group_json(self, g, ukey):
        gid = g["id"]
        icon = "http://%s/group/%d/" % (self.img1, gid)
        return {"id": gid, "name": g["name"], "introduction": g["introduction"],
                "introduction_summary": g["introduction"][:60], "level": g["level"],
                "url": "http://www.guokr.com/group/%d/" % gid, "date_created": g["date_created"],
                "icon": {"large": icon + "icon_48x48.png", "small": icon + "icon_24x24.png"},
                "members_count": self.members_count(gid), "posts_count": len(self.group_posts(gid)),
                "is_member": ukey in self.members[gid], "is_indexable": True, "is_publicly_readable": True,
                "is_membership_applied": False, "is_application_required": False}

    # ---- queries -----------------------------------------------------------------------------
    def members_count(self, gid):
        return self.groups[gid]["base_members"] + len(self.members[gid])

    def group_posts(self, gid):
        return [p for p in self.posts.values() if p["group_id"] == gid]

    def hot_score(self, p):
        return (p["recommends"] * 2 + len(self.replies[p["id"]]), p["date"], p["id"])

    def last_date(self, p):
        r = self.replies[p["id"]]
        return r[-1]["date"] if r else p["date"]


def qint(q, name, default, lo=0, hi=None):
    v = q.get(name)
    if v is None or v == "":
        return default
    try:
        n = int(v)
    except ValueError:
        raise HttpError(400, "%s must be an integer" % name)
    if n < lo or (hi is not None and n > hi):
        raise HttpError(400, "%s out of range" % name)
    return n


def json_resp(obj, status=200, headers=None):
    return Response(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8",
                    headers)


def ok(result, **extra):
    d = {"ok": True, "now": now_iso()}
    d.update(extra)
    d["result"] = result
    return json_resp(d)


def paged(items, q, default_limit=20):
    offset = qint(q, "offset", 0)
    limit = qint(q, "limit", default_limit, 1, MAX_LIMIT)
    return items[offset:offset + limit], {"offset": offset, "limit": limit, "total": len(items)}


class App:
    def __init__(self, site):
        self.s = site
        self.routes = [
            ("www.guokr.com", r"/apis/minisite/article\.json", self.article_list),
            ("m.guokr.com", r"/apis/minisite/article\.json", self.article_list),
            ("m.guokr.com", r"/apis/minisite/article_reply\.json", self.comment_list),
            ("apis.guokr.com", r"/minisite/article/(\d+)\.json", self.article_one),
            ("apis.guokr.com", r"/community/user/([^/]+)\.json", self.user_one),
            ("apis.guokr.com", r"/group/post\.json", self.post_list),
            ("apis.guokr.com", r"/group/post/(\d+)\.json", self.post_one),
            ("apis.guokr.com", r"/group/post_reply\.json", self.reply_list),
            ("www.guokr.com", r"/apis/group/group\.json", self.group_info),
            ("www.guokr.com", r"/apis/group/member\.json", self.membership),
            ("www.guokr.com", r"/apis/group/post_liking\.json", self.post_liking),
            ("www.guokr.com", r"/group/?", self.hot_page),
            ("www.guokr.com", r"/group/explore/([^/]+)/?", self.explore_page),
            ("www.guokr.com", r"/group/rank/([^/]+)/?", self.rank_page),
            ("www.guokr.com", r"/group/(\d+)/?", self.group_page),
            ("www.guokr.com", r"/article/(\d+)/?", self.article_page),
            ("www.guokr.com", r"/post/(\d+)/?", self.post_page),
            ("www.guokr.com", r"/i/([^/]+)/?", self.user_page),
            ("www.guokr.com", r"/", self.www_index),
            ("m.guokr.com", r"/sso/mobile/?", self.sign_in),
            ("m.guokr.com", r"/", self.m_index),
            ("account.guokr.com", r"/captcha/.*", self.image),
            (site.img1, r"/.*", self.image),
            (site.img2, r"/.*", self.image),
            ("localhost", r"/", self.status_page),
            ("127.0.0.1", r"/", self.status_page),
        ]

    def handle(self, req):
        for host, pattern, fn in self.routes:
            if host == req.host:
                m = re.fullmatch(pattern, req.path)
                if m:
                    with self.s.lock:
                        return fn(req, *m.groups())
        raise HttpError(404, "not found: %s%s" % (req.host, req.path))

    @staticmethod
    def methods(req, *allowed):
        if req.method not in allowed:
            raise HttpError(405, "method %s not allowed" % req.method)

    # ---- articles, comments, users -------------------------------------------------------------
    def article_list(self, req):
        self.methods(req, "GET")
        s, q = self.s, req.query
        kind = q.get("retrieve_type", "")
        table = {"by_subject": ("subject_key", s.subjects), "by_channel": ("channel_key", s.channels),
                 "by_minisite": ("minisite_key", s.minisites)}
        if kind not in table:
            raise HttpError(400, "retrieve_type must be by_subject, by_channel or by_minisite")
        param, keys = table[kind]
        key = q.get(param, "")
        if key and key != "all" and key not in keys:
            raise HttpError(400, "unknown %s: %s" % (param, key))
        items = list(s.articles.values())
        if key and key != "all":
            field = {"by_subject": "subject", "by_minisite": "minisite"}.get(kind)
            items = [a for a in items if (key in a["channels"] if field is None else a[field] == key)]
        items.sort(key=lambda a: (a["date"], a["id"]), reverse=True)
        page, meta = paged(items, q)
        return ok([s.article_json(a) for a in page], **meta)

    def article_one(self, req, aid):
        self.methods(req, "GET")
        a = self.s.articles.get(int(aid))
        if a is None:
            raise HttpError(404, "article %s not found" % aid)
        return ok(self.s.article_json(a, content=True))

    def comment_list(self, req):
        self.methods(req, "GET")
        q = req.query
        if q.get("retrieve_type", "by_article") != "by_article":
            raise HttpError(400, "retrieve_type must be by_article")
        aid = qint(q, "article_id", None, 1)
        if aid is None:
            raise HttpError(400, "article_id is required")
        if aid not in self.s.articles:
            raise HttpError(404, "article %d not found" % aid)
        items = list(self.s.comments[aid])
        if q.get("desc", "false").lower() == "true":
            items.reverse()
        page, meta = paged(items, q)
        return ok([self.s.comment_json(c) for c in page], **meta)

    def user_one(self, req, ukey):
        self.methods(req, "GET")
        if ukey not in self.s.users:
            raise HttpError(404, "user %s not found" % ukey)
        return ok(self.s.user_json(ukey))

    # ---- group JSON ------------------------------------------------------------------------------
    def post_list(self, req):
        self.methods(req, "GET")
        s, q = self.s, req.query
        if q.get("retrieve_type") != "by_group":
            raise HttpError(400, "retrieve_type must be by_group")
        gid = qint(q, "group_id", None, 1)
        if gid is None:
            raise HttpError(400, "group_id is required")
        if gid not in s.groups:
            raise HttpError(404, "group %d not found" % gid)
        items = sorted(s.group_posts(gid), key=lambda p: (p["is_stick"], s.last_date(p), p["id"]), reverse=True)
        page, meta = paged(items, q)
        return ok([s.post_json(p) for p in page], **meta)

    def post_one(self, req, pid):
        self.methods(req, "GET")
        p = self.s.posts.get(int(pid))
        if p is None:
            raise HttpError(404, "post %s not found" % pid)
        return ok(self.s.post_json(p))

    def reply_list(self, req):
        self.methods(req, "GET")
        q = req.query
        if q.get("retrieve_type") != "by_post":
            raise HttpError(400, "retrieve_type must be by_post")
        pid = qint(q, "post_id", None, 1)
        if pid is None:
            raise HttpError(400, "post_id is required")
        if pid not in self.s.posts:
            raise HttpError(404, "post %d not found" % pid)
        page, meta = paged(self.s.replies[pid], q)
        return ok([self.s.reply_json(r) for r in page], **meta)

    def token_user(self, req, required):
        token = req.params.get("access_token") or req.cookies.get(TOKEN_COOKIE)
        if not token:
            if required:
                raise HttpError(401, "access_token is required")
            return None
        ukey = self.s.user_by_token(token)
        if ukey is None:
            raise HttpError(401, "invalid access_token")
        return ukey

    def group_of(self, req):
        gid = qint(req.params, "group_id", None, 1)
        if gid is None:
            raise HttpError(400, "group_id is required")
        if gid not in self.s.groups:
            raise HttpError(404, "group %d not found" % gid)
        return gid

    def group_info(self, req):
        self.methods(req, "GET")
        if req.query.get("retrieve_type") != "by_id":
            raise HttpError(400, "retrieve_type must be by_id")
        gid = self.group_of(req)
        ukey = self.token_user(req, False)
        return ok([self.s.group_json(self.s.groups[gid], ukey)], offset=0, limit=1, total=1)

    def membership(self, req):
        self.methods(req, "POST", "DELETE")
        ukey = self.token_user(req, True)
        gid = self.group_of(req)
        members = self.s.members[gid]
        if req.method == "POST":
            if ukey in members:
                raise HttpError(400, "already a member of group %d" % gid)
            members.add(ukey)
        else:
            if ukey not in members:
                raise HttpError(400, "not a member of group %d" % gid)
            members.discard(ukey)
        return ok({"group_id": gid, "ukey": ukey, "is_member": ukey in members,
                   "members_count": self.s.members_count(gid)})

    def post_liking(self, req):
        self.methods(req, "POST")
        ukey = self.token_user(req, True)
        pid = qint(req.params, "post_id", None, 1)
        if pid is None:
            raise HttpError(400, "post_id is required")
        p = self.s.posts.get(pid)
        if p is None:
            raise HttpError(404, "post %d not found" % pid)
        if ukey in self.s.likes[pid]:
            raise HttpError(400, "post %d already liked" % pid)
        self.s.likes[pid].add(ukey)
        p["recommends"] += 1
        return ok({"post_id": pid, "ukey": ukey, "recommends_count": p["recommends"],
                   "current_user_has_liked": True})

    # ---- group HTML pages ----------------------------------------------------------------------
    @staticmethod
    def html_page(req):
        return qint(req.query, "page", 1, 1, 100000)

    @staticmethod
    def pager(base, page, has_next):
        links = []
        if page > 1:
            links.append('<a href="%s?page=%d">上一页</a>' % (base, page - 1))
        if has_next:
            links.append('<a href="%s?page=%d">下一页</a>' % (base, page + 1))
        return '<div class="pager">%s</div>' % " ".join(links)

    def hot_page(self, req):
        self.methods(req, "GET")
        s, page = self.s, self.html_page(req)
        items = sorted(s.posts.values(), key=s.hot_score, reverse=True)
        rows = []
        for p in items[(page - 1) * HOT_PAGE:page * HOT_PAGE]:
            g, u = s.groups[p["group_id"]], s.users[p["ukey"]]
            imgs = "".join('<span class="title-img" style="background-image: url(http://%s/thumbnail/w/80/h/80%s)">'
                           '</span>' % (s.img2, urlsplit(src).path)
                           for src in re.findall(r'<img src="([^"]+)"', p["html"]))
            rows.append(
                '<li class="gclear"><div class="titles-l" data-post_id="%d">%d</div>'
                '<div class="titles-r"><h3><a href="http://www.guokr.com/post/%d/">%s</a></h3>'
                '<p class="title-info"><span>来自</span><a href="http://www.guokr.com/i/%s/">%s</a>'
                '<a href="http://www.guokr.com/group/%d/" data-group_id="%d">%s</a><span>发表于</span>'
                '<span>%s</span></p>%s</div><div class="titles-reply">%d</div></li>'
                % (p["id"], p["recommends"], p["id"], esc(p["title"]), p["ukey"], esc(u["nickname"]), g["id"],
                   g["id"], esc(g["name"]), p["date"][:16].replace("T", " "),
                   '<div class="pics">%s</div>' % imgs if imgs else "", len(s.replies[p["id"]])))
        body = '<h1>小组热门话题</h1>\n<ul class="titles">\n%s\n</ul>\n%s' % (
            "\n".join(rows), self.pager("/group/", page, page * HOT_PAGE < len(items)))
        return Response(body=page_html("小组热门话题 第%d页" % page, body))

    def side_groups(self):
        s = self.s
        rows = []
        for g in sorted(s.groups.values(), key=lambda g: s.members_count(g["id"]), reverse=True)[:6]:
            url = "http://www.guokr.com/group/%d/" % g["id"]
            rows.append('<li><a href="%s" title="%s"><img src="http://%s/group/%d/icon_48x48.png" alt="" /></a>'
                        '<div class="side-group-info"><a href="%s">%s</a><p class="gellipsis">%s</p>'
                        '<span>%d 成员</span></div></li>'
                        % (url, esc(g["name"]), s.img1, g["id"], url, esc(g["name"]), esc(g["introduction"]),
                           s.members_count(g["id"])))
        return '<ul class="side-groups">\n%s\n</ul>' % "\n".join(rows)

    def explore_page(self, req, kind):
        self.methods(req, "GET")
        s, page = self.s, self.html_page(req)
        if kind not in s.explore_types:
            raise HttpError(404, "unknown explore type %s" % kind)
        posts = list(s.posts.values())
        if kind == "hot":
            posts.sort(key=lambda p: (len(s.replies[p["id"]]), p["date"], p["id"]), reverse=True)
        else:
            posts = [p for p in posts if kind != "digest" or p["is_digest"]]
            posts.sort(key=lambda p: (p["date"], p["id"]), reverse=True)
        rows = []
        for p in posts[(page - 1) * HOT_PAGE:page * HOT_PAGE]:
            g = s.groups[p["group_id"]]
            best = '<span class="digest">精</span>' if p["is_digest"] else ""
            rows.append('<li><h3 class="titles-txt"><a href="http://www.guokr.com/post/%d/">%s</a>%s</h3>'
                        '<p class="titles-b"><span class="post-author"><a href="http://www.guokr.com/group/%d/">'
                        '%s</a></span><span class="post-time">%s</span><span class="post-reply_num">%d</span>'
                        '</p></li>' % (p["id"], esc(p["title"]), best, g["id"], esc(g["name"]),
                                       p["date"][:16].replace("T", " "), len(s.replies[p["id"]])))
        body = '%s\n<ul class="titles">\n%s\n</ul>\n%s' % (
            self.side_groups(), "\n".join(rows),
            self.pager("/group/explore/%s/" % kind, page, page * HOT_PAGE < len(posts)))
        return Response(body=page_html("发现小组 %s" % kind, body))

    def rank_page(self, req, kind):
        self.methods(req, "GET")
        s = self.s
        posts = {gid: s.group_posts(gid) for gid in s.groups}
        keys = {"publish": lambda gid: len(posts[gid]),
                "active": lambda gid: sum(len(s.replies[p["id"]]) for p in posts[gid]),
                "advance": lambda gid: sum(p["recommends"] for p in posts[gid]),
                "popular": s.members_count}
        if kind not in keys:
            raise HttpError(404, "unknown rank type %s" % kind)
        order = sorted(s.groups, key=lambda gid: (keys[kind](gid), -gid), reverse=True)
        page = self.html_page(req) if kind == "popular" else 1
        size = RANK_PAGE if kind == "popular" else RANK_TOP
        ukey = s.user_by_cookies(req.cookies)
        rows = []
        for n, gid in enumerate(order[(page - 1) * size:page * size], (page - 1) * size + 1):
            g, url = s.groups[gid], "http://www.guokr.com/group/%d/" % gid
            rows.append('<li><div class="rank-l"><span class="rank-num">%d</span><a href="%s" data-group_id="%d">'
                        '<img src="http://%s/group/%d/icon_24x24.png" alt="" /></a><a href="%s">%s</a></div>'
                        '<div class="rank-r"><span>%d 成员</span><a href="%s" class="join-btn">%s</a></div></li>'
                        % (n, url, gid, s.img1, gid, url, esc(g["name"]), s.members_count(gid), url,
                           "已是成员" if ukey in s.members[gid] else "加入小组"))
        more = kind == "popular" and page * size < len(order)
        body = '<ul class="ranks">\n%s\n</ul>\n%s' % ("\n".join(rows), self.pager("/group/rank/%s/" % kind, page, more))
        return Response(body=page_html("小组排行 %s" % kind, body))

    def group_page(self, req, gid):
        self.methods(req, "GET")
        s = self.s
        g = s.groups.get(int(gid))
        if g is None:
            raise HttpError(404, "group %s not found" % gid)
        posts = sorted(s.group_posts(g["id"]), key=lambda p: (s.last_date(p), p["id"]), reverse=True)[:20]
        items = "".join('<li><a href="http://www.guokr.com/post/%d/">%s</a></li>' % (p["id"], esc(p["title"]))
                        for p in posts)
        body = '<h1>%s</h1><p>%s</p><p>%d 成员</p><ul>%s</ul>' % (
            esc(g["name"]), esc(g["introduction"]), s.members_count(g["id"]), items)
        return Response(body=page_html(g["name"], body))

    def user_page(self, req, ukey):
        self.methods(req, "GET")
        u = self.s.users.get(ukey)
        if u is None:
            raise HttpError(404, "user %s not found" % ukey)
        body = "<h1>%s</h1><p>%s</p><p>%s</p>" % (esc(u["nickname"]), esc(u["title"]), esc(u["introduction"]))
        return Response(body=page_html(u["nickname"], body))

    # ---- article / post pages with comment and reply posting -------------------------------------
    def reply_page(self, req, kind, item_id):
        """GET shows the page with a csrf token; POST adds a comment (article) or reply (post)."""
        self.methods(req, "GET", "POST")
        s = self.s
        item = (s.articles if kind == "article" else s.posts).get(int(item_id))
        if item is None:
            raise HttpError(404, "%s %s not found" % (kind, item_id))
        field = "reply" if kind == "article" else "body"
        if req.method == "POST":
            ukey = s.user_by_cookies(req.cookies)
            if ukey is None:
                raise HttpError(403, "login required")
            token = req.form.get("csrf_token", "")
            sid = s.csrf.get(token)
            if sid is None or (req.cookies.get(SESSION_COOKIE) not in (None, sid)):
                raise HttpError(403, "invalid csrf_token")
            text = req.form.get(field, "").strip()
            if not plain(text):
                raise HttpError(400, "%s is empty" % field)
            if len(text) > 5000:
                raise HttpError(400, "%s is too long" % field)
            if kind == "article":
                c = dict(id=s.next_comment, article_id=item["id"], ukey=ukey, content=text, date=now_iso(), likes=0)
                s.next_comment += 1
                s.comments[item["id"]].append(c)
                return ok(s.comment_json(c))
            r = dict(id=s.next_reply, post_id=item["id"], ukey=ukey, html=to_html(text), date=now_iso(), likes=0)
            s.next_reply += 1
            s.replies[item["id"]].append(r)
            return ok(s.reply_json(r))
        sid, token = s.session(req.cookies.get(SESSION_COOKIE))
        rand = secrets.token_hex(8)
        if kind == "article":
            title, content = item["title"], s.article_content(item)
            listed = [(c["ukey"], to_html(c["content"])) for c in s.comments[item["id"]]]
        else:
            title, content = item["title"], item["html"]
            listed = [(r["ukey"], r["html"]) for r in s.replies[item["id"]]]
        replies = "".join('<li><b>%s</b>%s</li>' % (esc(s.users[u]["nickname"]), h) for u, h in listed)
        ukey = s.user_by_cookies(req.cookies)
        who = esc(s.users[ukey]["nickname"]) if ukey else "未登录"
        body = ('<script>\nvar g_csrf_token = "%s",\n    g_user = "%s";\n</script>\n'
                '<h1>%s</h1>\n<div class="content">%s</div>\n<h2>%d 条回应</h2>\n<ul class="replies">%s</ul>\n'
                '<form method="post" action="/%s/%d/"><p>当前用户：%s</p>'
                '<input type="hidden" name="csrf_token" value="%s" />'
                '<textarea name="%s"></textarea>'
                '<input type="hidden" name="captcha_rand" id="captchaRand" value="%s">'
                '<img src="https://account.guokr.com/captcha/%s" alt="captcha" />'
                '<input type="text" name="captcha" /><button type="submit">发表</button></form>'
                % (token, ukey or "", esc(title), content, len(listed), replies, kind, item["id"], who,
                   token, field, rand, rand))
        cookie = "%s=%s; Domain=www.guokr.com; Path=/; HttpOnly" % (SESSION_COOKIE, sid)
        return Response(body=page_html(title, body), headers=[("Set-Cookie", cookie)])

    def article_page(self, req, aid):
        return self.reply_page(req, "article", aid)

    def post_page(self, req, pid):
        return self.reply_page(req, "post", pid)

    # ---- sign-in ----------------------------------------------------------------------------------
    def sign_in(self, req):
        self.methods(req, "GET", "POST")
        success = req.params.get("success", "http://m.guokr.com/")
        error = ""
        if req.method == "POST":
            ukey = self.s.check_login(req.form.get("username", "").strip(), req.form.get("password", ""))
            if ukey:
                target = urlsplit(success)
                if not (target.scheme in ("http", "https") and (target.hostname or "").endswith("guokr.com")):
                    success = "http://m.guokr.com/"
                elif not target.path:
                    success = "%s://%s/" % (target.scheme, target.netloc)
                attrs = "; Domain=.guokr.com; Path=/; Max-Age=2592000"
                return Response(302, b"", headers=[
                    ("Set-Cookie", "%s=%s%s" % (UKEY_COOKIE, ukey, attrs)),
                    ("Set-Cookie", "%s=%s%s" % (TOKEN_COOKIE, self.s.access_token(ukey), attrs)),
                    ("Location", success)])
            error = '<p class="error">用户名或密码错误</p>'
        body = ('<h1>登录</h1>%s<form method="post" action="/sso/mobile/?success=%s">'
                '<p><label>用户名 <input type="text" name="username" /></label></p>'
                '<p><label>密码 <input type="password" name="password" /></label></p>'
                '<input type="hidden" name="success" value="%s" />'
                '<p><button type="submit">登录</button></p></form>'
                % (error, esc(quote(success, safe="")), esc(success)))
        return Response(401 if error else 200, page_html("登录", body))

    def m_index(self, req):
        self.methods(req, "GET")
        ukey = self.s.user_by_cookies(req.cookies)
        who = "已登录：%s" % esc(self.s.users[ukey]["nickname"]) if ukey else '<a href="/sso/mobile/">登录</a>'
        return Response(body=page_html("移动版首页", "<h1>移动版首页</h1><p>%s</p>" % who))

    def www_index(self, req):
        self.methods(req, "GET")
        return Response(body=page_html("首页", '<h1>首页</h1><p><a href="/group/">小组热门话题</a></p>'))

    def status_page(self, req):
        return Response(body=b"stand-in site is running\n", ctype="text/plain; charset=utf-8")

    def image(self, req):
        self.methods(req, "GET")
        m = re.search(r"(\d{1,4})x\d{1,4}|w/(\d{1,4})/h/\d{1,4}", req.path)
        size = min(max(int(next(g for g in m.groups() if g)) if m else 120, 8), 640)
        d = hashlib.md5(req.path.encode()).digest()
        return Response(body=png(size, tuple(70 + b % 150 for b in d[:3])), ctype="image/png",
                        headers=[("Cache-Control", "max-age=86400")])


@lru_cache(maxsize=256)
def png(size, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


class Request:
    pass


def parse_cookies(values):
    out = {}
    for value in values:
        for part in value.split(";"):
            if "=" in part:
                k, v = part.split("=", 1)
                out.setdefault(k.strip(), v.strip())
    return out


def first_values(qs):
    return {k: v[0] for k, v in parse_qs(qs, keep_blank_values=True).items()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandInSite/1.0"
    timeout = 30
    app = None
    scheme = "http"

    def do_GET(self):
        self.dispatch("GET")

    def do_HEAD(self):
        self.dispatch("HEAD")

    def do_POST(self):
        self.dispatch("POST")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def do_PUT(self):
        self.dispatch("PUT")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            self.close_connection = True
            raise HttpError(411, "chunked bodies are not supported; send Content-Length")
        try:
            n = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            self.close_connection = True
            raise HttpError(400, "bad Content-Length")
        if n < 0 or n > MAX_BODY:
            self.close_connection = True
            raise HttpError(413, "body too large")
        return self.rfile.read(n) if n else b""

    def dispatch(self, method):
        api = True
        try:
            absolute = self.path.startswith(("http://", "https://"))
            try:
                url = urlsplit(self.path if absolute else "http://host" + self.path)
            except ValueError:
                raise HttpError(400, "bad request target")
            req = Request()
            req.method = "GET" if method == "HEAD" else method
            host = url.hostname if absolute else (self.headers.get("Host") or "localhost").rsplit(":", 1)[0]
            req.host = (host or "localhost").strip("[]").lower()
            req.path = url.path or "/"
            api = (req.path.endswith(".json") or req.path.startswith("/apis/") or req.host == "apis.guokr.com"
                   or method in ("POST", "DELETE"))
            req.query = first_values(url.query)
            body = self.read_body()
            ctype = self.headers.get("Content-Type", "application/x-www-form-urlencoded")
            req.form = first_values(body.decode("utf-8", "replace")) if "urlencoded" in ctype else {}
            req.params = dict(req.query, **req.form)
            req.cookies = parse_cookies(self.headers.get_all("Cookie") or [])
            req.scheme = self.scheme
            resp = self.app.handle(req)
        except HttpError as e:
            resp = self.error_resp(e.status, e.message, api)
        except Exception:
            traceback.print_exc()
            resp = self.error_resp(500, "internal error", api)
        self.send_response(resp.status)
        for k, v in resp.headers:
            self.send_header(k, v)
        self.send_header("Content-Type", resp.ctype)
        self.send_header("Content-Length", str(len(resp.body)))
        if self.close_connection:
            self.send_header("Connection", "close")
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(resp.body)

    @staticmethod
    def error_resp(status, message, api):
        if api:
            return json_resp({"ok": False, "error": message, "error_code": status, "now": now_iso()}, status)
        return Response(status, page_html("错误 %d" % status, "<h1>%d</h1><p>%s</p>" % (status, esc(message))))


class QuietServer(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 128

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, (ConnectionError, TimeoutError, ssl.SSLError)):
            sys.stderr.write("error serving %s: %r\n" % (client_address[0], err))


class TLSServer(QuietServer):
    def __init__(self, addr, handler, context):
        self.context = context
        super().__init__(addr, handler)

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread, not in the accept loop.
        request.settimeout(30)
        try:
            tls = self.context.wrap_socket(request, server_side=True)
        except (OSError, ValueError):
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            tls.close()


def host_names():
    names = []
    with open(os.path.join(HERE, "hosts"), encoding="utf-8") as f:
        for line in f:
            parts = line.split("#", 1)[0].split()
            names += [n for n in parts[1:] if n not in names]
    return names


def ensure_certs():
    os.makedirs(RUN, exist_ok=True)
    cert, key = os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem")
    store = os.path.join(RUN, "truststore.jks")
    if not (os.path.exists(cert) and os.path.exists(key)):
        if os.path.exists(store):
            os.remove(store)
        san = ",".join(["DNS:" + n for n in host_names()] + ["IP:127.0.0.1"])
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
                        "-subj", "/CN=www.guokr.com", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
    if not os.path.exists(store):
        try:
            subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in-site", "-file", cert,
                            "-keystore", store, "-storepass", "changeit", "-storetype", "JKS"],
                           check=True, capture_output=True)
        except (OSError, subprocess.CalledProcessError) as e:
            sys.stderr.write("warning: could not make %s: %s\n" % (store, e))
    return cert, key


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the content site, for local runs and tests.")
    ap.add_argument("--port-http", type=int, default=80)
    ap.add_argument("--port-https", type=int, default=443)
    args = ap.parse_args()
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        Handler.app = App(Site(json.load(f)))
    cert, key = ensure_certs()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https_handler = type("TLSHandler", (Handler,), {"scheme": "https"})
    try:
        servers = [QuietServer(("127.0.0.1", args.port_http), Handler),
                   TLSServer(("127.0.0.1", args.port_https), https_handler, context)]
    except OSError as e:
        sys.exit("cannot listen: %s" % e)
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *a: stop.set())
    signal.signal(signal.SIGINT, lambda *a: stop.set())
    for srv in servers:
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    print("stand-in site ready: http://127.0.0.1:%d https://127.0.0.1:%d" % (args.port_http, args.port_https),
          flush=True)
    while not stop.wait(0.5):
        pass
    for srv in servers:
        srv.shutdown()
        srv.server_close()
    print("stand-in site stopped", flush=True)


if __name__ == "__main__":
    main()
