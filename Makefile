JDK = $(realpath $(dir $(realpath $(shell which javac)))..)
CP = target:/usr/share/java/junit4.jar

target/libtmpFfmpeg-lib.so: src/main/cpp/tmpFfmpeg.c
	mkdir -p target
	gcc -shared -fPIC -I$(JDK)/include -I$(JDK)/include/linux -o $@ $< \
		$(shell pkg-config --cflags --libs libavformat libavfilter libavcodec libavutil)

test: target/libtmpFfmpeg-lib.so
	javac -d target -cp $(CP) $(shell find src -name '*.java')
	java -cp $(CP) -Djava.library.path=target org.junit.runner.JUnitCore com.dalberio.tmpffmpeglibrary.TmpFfmpegTest

.PHONY: test
