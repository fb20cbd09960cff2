// 読むRSS 1.0のURLの一覧を返す
def getSpan() { 600 }

[
    "https://b.hatena.ne.jp/hotentry.rss",
]
