/*
 * Serves a fixed in-memory catalogue of six books through the BookSource interface, with no
 * network or storage behind it. search filters that list. getChapters and getChapterContent both
 * call getBookDetail first, so an unknown book id throws in all three lookup methods. Every book
 * gets the same eight chapter titles, and chapter text comes from OriginalStory.paragraphs, keyed
 * by the book and the chapter's index.
 */
package com.zalratec.juanyu.data

class MockBookSource : BookSource {
    override val id: String = "novelnext.original"
    override val name: String = "原创离线书库"

    /**
     * Chapter ids are built from these book ids, and every lookup matches on them. coverStyle runs
     * 0 to 5, a different value for each book.
     */
    private val books = listOf(
        Book(
            id = "tide",
            title = "长街听潮",
            author = "林间序",
            category = "都市奇想",
            description = "在一座听不见海的山城，修钟师许知晚收到一封来自三十年前的信。信里没有落款，只有一句话：雨停以后，请到长街尽头听潮。\n\n旧钟每慢一分钟，城市便多出一条无人走过的小路。她与看守旧车站的青年沿着声音寻找，逐渐发现，那些被人遗忘的日常，正在另一种时间里安静生长。\n\n这是一个关于失而复得、平凡勇气与重新出发的故事。全部内容为卷屿编写的虚构阅读样章。",
            coverStyle = 0
        ),
        Book(
            id = "mountain",
            title = "山月不知归",
            author = "沈照野",
            category = "东方幻想",
            description = "年轻的绘图师携一卷空白山河图，走入一座每逢月圆便移动的山。她要寻找的并非宝藏，而是失踪师父留在风里的最后一句话。",
            coverStyle = 1
        ),
        Book(
            id = "letter",
            title = "寄往春天的信",
            author = "白栀",
            category = "治愈日常",
            description = "街角邮局即将关门，临时邮递员在旧信箱里发现十二封没有地址的信。他决定在春天来临之前，为每封信找到愿意倾听的人。",
            coverStyle = 2
        ),
        Book(
            id = "star",
            title = "星海拾光",
            author = "陆沉舟",
            category = "科幻漫游",
            description = "宇宙灯塔的最后一位值守者，捡到了一只只会播放地球雨声的收音机。在漫长的星际航行中，他第一次有了一个想要返回的地方。",
            coverStyle = 3
        ),
        Book(
            id = "rain",
            title = "雨落旧书店",
            author = "许青禾",
            category = "城市故事",
            description = "南方雨季，一家只在傍晚营业的旧书店，收留了三位暂时迷路的陌生人。书页里的铅笔注脚，让他们的人生有了意料之外的交集。",
            coverStyle = 4
        ),
        Book(
            id = "island",
            title = "远岛来风",
            author = "周予安",
            category = "冒险旅途",
            description = "灯塔熄灭的第七夜，少年和一名退休航海员驶向地图之外的岛屿。那里藏着一道无人解开的谜，也藏着他们迟迟没有说出口的告别。",
            coverStyle = 5
        )
    )

    /**
     * A blank or whitespace-only keyword returns the whole list. Otherwise the trimmed keyword is
     * matched case-insensitively as a substring of title, author, category or description, and
     * list order is kept. For example, " 听潮 " trims to "听潮" and matches only "tide", through its
     * title.
     */
    override suspend fun search(keyword: String): List<Book> {
        val trimmed = keyword.trim()
        return books.filter { book ->
            trimmed.isBlank() ||
                listOf(book.title, book.author, book.category, book.description).any { field ->
                    field.contains(trimmed, ignoreCase = true)
                }
        }
    }

    /**
     * Scans by exact, case-sensitive id. An unknown id throws IllegalStateException via error()
     * instead of returning null.
     */
    override suspend fun getBookDetail(bookId: String): Book {
        return books.firstOrNull { it.id == bookId } ?: error("找不到这本演示小说")
    }

    /**
     * Chapter ids take the form "<bookId>-<index>", for example "tide-2" for the third chapter,
     * with index 0 to 7. The numeral list must be at least as long as the title list, or indexing
     * into it throws.
     */
    override suspend fun getChapters(bookId: String): List<Chapter> {
        val book = getBookDetail(bookId)
        return listOf(
            "雨停以前",
            "一封没有落款的信",
            "沿着钟声走",
            "长街的另一端",
            "在风里等一个人",
            "没有终点的地图",
            "潮声如约而至",
            "明天依旧有光"
        ).mapIndexed { index, title ->
            Chapter(
                id = "${book.id}-$index",
                title = "第${listOf("一", "二", "三", "四", "五", "六", "七", "八")[index]}章  $title",
                index = index
            )
        }
    }

    override suspend fun getChapterContent(bookId: String, chapterId: String): ChapterContent {
        val book = getBookDetail(bookId)
        // Rebuilds the chapter list to find the id, so an id that belongs to another book, or one
        // with an index beyond 7, fails with IllegalStateException.
        val chapter = getChapters(bookId).firstOrNull { it.id == chapterId } ?: error("章节不存在")
        return ChapterContent(chapter, OriginalStory.paragraphs(book, chapter.index))
    }
}
