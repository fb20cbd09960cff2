// この妹のランダムトーク。リストの中のリストは続けて喋るひとつの話
import net.ch2.pc8.imouto.person.soliloquy.*

def getSpan() { 180 }

[
    new Soliloquy("0005", "おにーちゃん、なにしてるのー？"),
    new Soliloquy("0000", "ふんふふ～ん♪"),
    [new Soliloquy("0006", "あのね..."), new Silence(2000), new Soliloquy("0005", "やっぱりなんでもない！")],
]
