// どの妹も喋るランダムトーク
import net.ch2.pc8.imouto.person.soliloquy.*

[
    new Soliloquy("0000", "おなかすいたなー..."),
    [new Soliloquy("0007", "ねぇ、おにーちゃん。"), new Silence(1500), new Soliloquy("0000", "...よんでみただけ。")],
]
