#!/usr/bin/env python3
"""Stand-in for an IPTV provider (Xtream Codes style), for running RaldeNia Plus on this machine.

Every answer is computed from stubs/iptv-data.json and the request:
  GET /get.php?username=U&password=P[&type=m3u_plus]   M3U list (also /playlist.m3u?username=U&password=P,
                                                        which the app reads as a plain M3U link)
  GET /bad.m3u                                          a reply without #EXTINF
  GET /player_api.php?username=U&password=P[&action=A]  user_info/server_info, or the action's JSON:
      get_live_categories, get_vod_categories, get_series_categories, get_live_streams,
      get_vod_streams, get_series, get_series_info&series_id, get_vod_info&vod_id,
      get_short_epg&stream_id[&limit], get_simple_data_table&stream_id
  GET /xmltv.php?username=U&password=P                  XMLTV guide (/xmltv.xml.gz: the same, gzipped)
Guide entries are placed around the current time. Stream, film and episode addresses point at this
host and play nothing. Listens on 127.0.0.1; port from argv (default 8781).
Usage: python3 stubs/iptv.py [port]
"""
import base64
import datetime
import gzip
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.sax.saxutils import escape, quoteattr

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'iptv-data.json')


def load_data():
    with open(DATA_FILE, encoding='utf-8') as f:
        return json.load(f)


def zone(name):
    """The data's timezone; UTC when this machine has no zone database."""
    try:
        from zoneinfo import ZoneInfo
        return ZoneInfo(name), name
    except Exception:
        return datetime.timezone.utc, 'UTC'


def anchor(now):
    """The start of the current half hour: guide offsets count from it."""
    return int(now) - int(now) % 1800


def programmes(channel, now):
    base = anchor(now)
    out = []
    for g in channel.get('guide', []):
        start = base + g['start_min'] * 60
        out.append({'title': g['title'], 'description': g.get('description', ''),
                    'start': start, 'stop': start + g['duration_min'] * 60})
    return sorted(out, key=lambda p: p['start'])


def b64(text):
    return base64.b64encode(text.encode('utf-8')).decode('ascii')


class Handler(BaseHTTPRequestHandler):
    server_version = 'IptvStub/1.0'

    def log_message(self, fmt, *args):
        sys.stderr.write('iptv: ' + (fmt % args) + '\n')

    # ---- plumbing ----
    def send(self, code, body, ctype):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False), 'application/json; charset=utf-8')

    def host(self):
        return 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])

    def do_GET(self):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query).items()}
        data = load_data()
        path = parts.path
        if path == '/bad.m3u':
            return self.send(200, data['bad_m3u_text'] + '\n', 'text/plain; charset=utf-8')
        if path not in ('/get.php', '/playlist.m3u', '/player_api.php', '/xmltv.php', '/xmltv.xml.gz'):
            return self.send(404, 'Not found\n', 'text/plain; charset=utf-8')
        user = data['users'].get(q.get('username', ''))
        if user is None or user['password'] != q.get('password'):
            if path == '/player_api.php':
                return self.send_json({'user_info': {'auth': 0}})
            return self.send(401, 'Unauthorized\n', 'text/plain; charset=utf-8')
        self.user, self.password = q['username'], q['password']
        self.catalog = data['catalogs'][user['catalog']]
        self.tz, self.tzname = zone(data['timezone'])
        self.now = time.time()
        if path in ('/get.php', '/playlist.m3u'):
            return self.send(200, self.m3u(), 'audio/x-mpegurl; charset=utf-8')
        if path == '/xmltv.php':
            return self.send(200, self.xmltv(), 'application/xml; charset=utf-8')
        if path == '/xmltv.xml.gz':
            return self.send(200, gzip.compress(self.xmltv().encode('utf-8')), 'application/gzip')
        action = q.get('action', '')
        if not action:
            return self.send_json(self.login(user))
        handler = getattr(self, 'action_' + action, None)
        if handler is None:
            return self.send_json([])
        return self.send_json(handler(q))

    # ---- helpers over the data ----
    def creds(self):
        return '%s/%s' % (quote(self.user, safe=''), quote(self.password, safe=''))

    def url_of(self, path):
        return path if not path or '://' in path else self.host() + path

    def live_url(self, ch):
        return ch.get('direct_source') or '%s/live/%s/%d.ts' % (self.host(), self.creds(), ch['id'])

    def added(self, item):
        return str(int(self.now) - item.get('added_days_ago', 0) * 86400)

    def local(self, epoch):
        return datetime.datetime.fromtimestamp(epoch, self.tz).strftime('%Y-%m-%d %H:%M:%S')

    def channel(self, q):
        return next((c for c in self.catalog['live'] if str(c['id']) == q.get('stream_id', '')), None)

    def series_episodes(self, series):
        for season, eps in sorted(series['seasons'].items(), key=lambda kv: int(kv[0])):
            for number, ep in enumerate(eps, 1):
                yield int(season), number, ep

    # ---- M3U and XMLTV ----
    def m3u(self):
        c = self.catalog
        guide = '%s/xmltv.xml.gz?username=%s&password=%s' % (self.host(), quote(self.user), quote(self.password))
        lines = ['#EXTM3U x-tvg-url="%s"' % guide]

        def entry(name, group, logo, url, tvg_id=''):
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s'
                         % (tvg_id, name, self.url_of(logo), group, name))
            lines.append(url)

        cats = {k: {x['id']: x['name'] for x in c[k]} for k in ('live_categories', 'vod_categories', 'series_categories')}
        for ch in c['live']:
            entry(ch['name'], cats['live_categories'].get(ch['category'], ''), ch.get('logo', ''),
                  self.live_url(ch), ch.get('epg_id', ''))
        for v in c['vod']:
            entry(v['name'], cats['vod_categories'].get(v['category'], ''), v.get('logo', ''),
                  '%s/movie/%s/%d.%s' % (self.host(), self.creds(), v['id'], v['ext']))
        for s in c['series']:
            for season, number, ep in self.series_episodes(s):
                entry('%s S%02dE%02d - %s' % (s['name'], season, number, ep['title']),
                      cats['series_categories'].get(s['category'], ''), s.get('logo', ''),
                      '%s/series/%s/%d.%s' % (self.host(), self.creds(), ep['id'], ep['ext']))
        return '\n'.join(lines) + '\n'

    def xmltv(self):
        def stamp(epoch):
            return datetime.datetime.fromtimestamp(epoch, datetime.timezone.utc).strftime('%Y%m%d%H%M%S +0000')

        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<!DOCTYPE tv SYSTEM "xmltv.dtd">',
               '<tv generator-info-name="iptv-stub">']
        seen = set()
        for ch in self.catalog['live']:
            if not ch.get('epg_id') or ch['epg_id'] in seen:
                continue
            seen.add(ch['epg_id'])
            out.append('  <channel id=%s><display-name>%s</display-name></channel>'
                       % (quoteattr(ch['epg_id']), escape(ch['name'])))
            for p in programmes(ch, self.now):
                out.append('  <programme start="%s" stop="%s" channel=%s><title lang="pt">%s</title>'
                           '<desc lang="pt">%s</desc></programme>'
                           % (stamp(p['start']), stamp(p['stop']), quoteattr(ch['epg_id']),
                              escape(p['title']), escape(p['description'])))
        out.append('</tv>')
        return '\n'.join(out) + '\n'

    # ---- player_api.php ----
    def login(self, user):
        now = int(self.now)
        return {
            'user_info': {'username': self.user, 'password': self.password, 'auth': 1, 'status': 'Active',
                          'exp_date': str(now + user.get('exp_days', 30) * 86400), 'is_trial': '0',
                          'active_cons': '0', 'max_connections': str(user.get('max_connections', 1)),
                          'allowed_output_formats': ['m3u8', 'ts']},
            'server_info': {'url': urlsplit(self.host()).hostname, 'port': str(self.server.server_address[1]),
                            'server_protocol': 'http', 'timezone': self.tzname,
                            'timestamp_now': now, 'time_now': self.local(now)},
        }

    def categories(self, key):
        return [{'category_id': x['id'], 'category_name': x['name'], 'parent_id': 0} for x in self.catalog[key]]

    def action_get_live_categories(self, q):
        return self.categories('live_categories')

    def action_get_vod_categories(self, q):
        return self.categories('vod_categories')

    def action_get_series_categories(self, q):
        return self.categories('series_categories')

    def action_get_live_streams(self, q):
        return [{'num': i, 'name': ch['name'], 'stream_type': 'live', 'stream_id': ch['id'],
                 'stream_icon': self.url_of(ch.get('logo', '')), 'epg_channel_id': ch.get('epg_id') or None,
                 'added': self.added(ch), 'category_id': ch['category'], 'tv_archive': 0,
                 'direct_source': ch.get('direct_source', '')}
                for i, ch in enumerate(self.catalog['live'], 1)]

    def action_get_vod_streams(self, q):
        return [{'num': i, 'name': v['name'], 'stream_type': 'movie', 'stream_id': v['id'],
                 'stream_icon': self.url_of(v.get('logo', '')), 'rating': v.get('rating', ''),
                 'added': self.added(v), 'category_id': v['category'], 'container_extension': v['ext'],
                 'direct_source': ''}
                for i, v in enumerate(self.catalog['vod'], 1)]

    def series_fields(self, s):
        return {'name': s['name'], 'cover': self.url_of(s.get('logo', '')), 'plot': s.get('plot', ''),
                'cast': s.get('cast', ''), 'director': s.get('director', ''), 'genre': s.get('genre', ''),
                'releaseDate': s.get('releaseDate', ''), 'last_modified': self.added(s),
                'rating': s.get('rating', ''), 'backdrop_path': [self.url_of(b) for b in s.get('backdrop', [])],
                'youtube_trailer': s.get('trailer', ''), 'category_id': s['category']}

    def action_get_series(self, q):
        return [dict(self.series_fields(s), num=i, series_id=s['id']) for i, s in enumerate(self.catalog['series'], 1)]

    def action_get_series_info(self, q):
        s = next((x for x in self.catalog['series'] if str(x['id']) == q.get('series_id', '')), None)
        if s is None:
            return {'seasons': [], 'info': {}, 'episodes': {}}
        episodes = {}
        for season, number, ep in self.series_episodes(s):
            episodes.setdefault(str(season), []).append({
                'id': str(ep['id']), 'episode_num': number, 'season': season,
                'title': '%s S%02dE%02d - %s' % (s['name'], season, number, ep['title']),
                'container_extension': ep['ext'], 'direct_source': '', 'added': self.added(s),
                'info': {'movie_image': self.url_of(s.get('logo', '')), 'plot': '%s: episódio %d da temporada %d.'
                         % (ep['title'], number, season), 'duration': ep.get('duration', '')}})
        seasons = [{'season_number': int(k), 'name': 'Temporada %s' % k, 'episode_count': len(v)}
                   for k, v in episodes.items()]
        return {'seasons': seasons, 'info': self.series_fields(s), 'episodes': episodes}

    def action_get_vod_info(self, q):
        v = next((x for x in self.catalog['vod'] if str(x['id']) == q.get('vod_id', '')), None)
        if v is None:
            return {'info': [], 'movie_data': []}
        info = {'name': v['name'], 'movie_image': self.url_of(v.get('logo', '')),
                'backdrop_path': [self.url_of(b) for b in v.get('backdrop', [])],
                'youtube_trailer': v.get('trailer', ''), 'director': v.get('director', ''), 'cast': v.get('cast', ''),
                'plot': v.get('plot', ''), 'genre': v.get('genre', ''), 'releasedate': v.get('releasedate', ''),
                'duration': v.get('duration', ''), 'rating': v.get('rating', ''),
                'subtitles': v.get('subtitles', [])}
        movie = {'stream_id': v['id'], 'name': v['name'], 'added': self.added(v), 'category_id': v['category'],
                 'container_extension': v['ext'], 'direct_source': ''}
        return {'info': info, 'movie_data': movie}

    def listing(self, ch, p):
        return {'id': '%d%d' % (ch['id'], p['start']), 'epg_id': ch.get('epg_id', ''), 'lang': 'pt',
                'title': b64(p['title']), 'description': b64(p['description']),
                'start': self.local(p['start']), 'end': self.local(p['stop']),
                'start_timestamp': str(p['start']), 'stop_timestamp': str(p['stop']),
                'channel_id': ch.get('epg_id', ''), 'stream_id': str(ch['id'])}

    def action_get_short_epg(self, q):
        ch = self.channel(q)
        if ch is None or ch.get('short_epg', True) is False:
            return {'epg_listings': []}
        limit = int(q.get('limit', '4') or 4)
        upcoming = [p for p in programmes(ch, self.now) if p['stop'] > self.now][:limit]
        return {'epg_listings': [self.listing(ch, p) for p in upcoming]}

    def action_get_simple_data_table(self, q):
        ch = self.channel(q)
        if ch is None or ch.get('short_epg', True) is False:
            return {'epg_listings': []}
        return {'epg_listings': [dict(self.listing(ch, p), now_playing=int(p['start'] <= self.now < p['stop']),
                                      has_archive=0) for p in programmes(ch, self.now)]}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8781
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    sys.stderr.write('iptv stand-in on http://127.0.0.1:%d/ (data: %s)\n' % (port, DATA_FILE))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
