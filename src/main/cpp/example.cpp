// The voice engine behind MainActivity's native methods: it loads the recording, then plays or
// saves it through one of the 23 voices of R.array.voices, each a chain of libsox effects.
#include <jni.h>
#include <sox.h>

#include <atomic>
#include <condition_variable>
#include <cstdlib>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

struct Effect {
    const char *name;
    std::vector<const char *> args;
};

// In the order of R.array.voices. A speed or pitch is followed by a rate back to the recording's.
const std::vector<std::vector<Effect>> VOICES = {
    {},                                                                // Normal
    {{"speed", {"0.5"}}},                                              // Slow
    {{"echo", {"0.8", "0.88", "60", "0.4"}}},                          // Echo
    {{"speed", {"0.5"}}, {"overdrive", {}}},                           // Monster
    {{"speed", {"1.6666667"}}},                                        // Chipmunk
    {{"flanger", {}}},                                                 // Robot
    {{"pitch", {"700"}}, {"phaser", {}}},                              // Alien
    {{"reverb", {}}, {"echo", {"0.8", "0.7", "100", "0.3"}}},          // Cave
    {{"speed", {"0.9"}}},                                              // Drunk
    {{"lowpass", {"500"}}, {"tremolo", {"5"}}},                        // Underwater
    {{"highpass", {"300"}}, {"lowpass", {"3400"}}},                    // Telephone
    {{"pitch", {"-300"}}, {"reverb", {}}},                             // Ghost
    {{"speed", {"2"}}},                                                // Fast
    {{"overdrive", {}}, {"highpass", {"500"}}},                        // Radio
    {{"chorus", {"0.7", "0.9", "55", "0.4", "0.25", "2", "-t"}}},      // Choir
    {{"speed", {"1.8"}}},                                              // Squirrel
    {{"reverse", {}}},                                                 // Reverse
    {{"speed", {"0.6666667"}}},                                        // Bear
    {{"pitch", {"-500"}}},                                             // Deep
    {{"pitch", {"600"}}},                                              // Helium
    {{"tremolo", {"8"}}},                                              // Vibrato
    {{"phaser", {}}},                                                  // Phaser
    {{"speed", {"0.5"}}, {"reverb", {}}},                              // Zombie
};

struct Job {
    std::thread thread;
    std::atomic<bool> stop{false};

    void join() {
        if (thread.joinable()) thread.join();
    }

    void end() {
        stop = true;
        join();
        stop = false;
    }
};

std::mutex lock;
std::condition_variable destroyedChanged;
bool destroyed = false;
bool mainHeld = false;
std::string recording;  // the loaded recording's path, empty when there is none
int playingVoice = -1;  // the voice last started and not yet toggled off
// Never destroyed: a joinable thread must not be destroyed when the process exits.
Job &playing = *new Job;
Job &saving = *new Job;

int keepFlowing(sox_bool, void *stop) {
    return static_cast<std::atomic<bool> *>(stop)->load() ? SOX_EOF : SOX_SUCCESS;
}

void addEffect(sox_effects_chain_t *chain, const char *name, std::vector<const char *> args,
               sox_signalinfo_t *signal, sox_signalinfo_t const *out) {
    sox_effect_t *effect = sox_create_effect(sox_find_effect(name));
    sox_effect_options(effect, args.size(), const_cast<char **>(args.data()));
    sox_add_effect(chain, effect, signal, out);
    free(effect);
}

// Writes the voice's effect of the recording at `in` to `out`, as a file of `type` or a device.
void render(const std::string &in, int voice, const std::string &out, const char *type,
            std::atomic<bool> *stop) {
    sox_format_t *input = sox_open_read(in.c_str(), NULL, NULL, NULL);
    if (!input) return;
    sox_signalinfo_t outSignal = input->signal;
    outSignal.length = SOX_UNSPEC;
    sox_format_t *output = sox_open_write(out.c_str(), &outSignal, NULL, type, NULL, NULL);
    if (!output) {
        sox_close(input);
        return;
    }
    sox_effects_chain_t *chain = sox_create_effects_chain(&input->encoding, &output->encoding);
    sox_signalinfo_t signal = input->signal;
    addEffect(chain, "input", {reinterpret_cast<const char *>(input)}, &signal, &input->signal);
    for (const Effect &effect : VOICES[voice]) {
        addEffect(chain, effect.name, effect.args, &signal, &output->signal);
    }
    if (signal.rate != output->signal.rate) {
        addEffect(chain, "rate", {}, &signal, &output->signal);
    }
    if (signal.channels != output->signal.channels) {  // reverb makes mono stereo
        addEffect(chain, "channels", {}, &signal, &output->signal);
    }
    addEffect(chain, "output", {reinterpret_cast<const char *>(output)}, &signal, &output->signal);
    sox_flow_effects(chain, keepFlowing, stop);
    sox_delete_effects_chain(chain);
    sox_close(output);
    sox_close(input);
}

std::string text(JNIEnv *env, jstring string) {
    const char *chars = env->GetStringUTFChars(string, NULL);
    std::string result(chars);
    env->ReleaseStringUTFChars(string, chars);
    return result;
}

}  // namespace

extern "C" {

JNIEXPORT jint JNI_OnLoad(JavaVM *, void *) {
    sox_init();
    return JNI_VERSION_1_6;
}

// Loads the recording, ending what played of the last one. The first call after setStateCreate
// then stays until setStateDestroy.
JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_main(JNIEnv *env, jobject,
                                                                       jstring path) {
    std::string file = text(env, path);
    std::unique_lock<std::mutex> guard(lock);
    playing.end();
    playingVoice = -1;
    sox_format_t *input = sox_open_read(file.c_str(), NULL, NULL, NULL);
    recording = input ? file : "";
    if (input) sox_close(input);
    if (mainHeld) return;
    mainHeld = true;
    destroyedChanged.wait(guard, [] { return destroyed; });
}

// Toggles voice i: stops it if it was the last started, else stops any other and plays i.
JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_playSound(JNIEnv *, jobject,
                                                                            jint voice) {
    std::lock_guard<std::mutex> guard(lock);
    bool same = voice == playingVoice;
    playing.end();
    playingVoice = -1;
    if (same || recording.empty() || voice < 0 || voice >= (int) VOICES.size()) return;
    playingVoice = voice;
    const char *driver = getenv("AUDIODRIVER");
    const char *device = getenv("AUDIODEV");
    playing.thread = std::thread(render, recording, (int) voice, device ? device : "default",
                                 driver ? driver : "alsa", &playing.stop);
}

// i is the voice's position plus 100; the file is complete once releaseSave returns.
JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_saveSound(JNIEnv *env, jobject,
                                                                            jint index,
                                                                            jstring path) {
    std::string file = text(env, path);
    std::lock_guard<std::mutex> guard(lock);
    int voice = index - 100;
    saving.join();
    if (recording.empty() || voice < 0 || voice >= (int) VOICES.size()) return;
    saving.thread = std::thread(render, recording, voice, file, "wav", &saving.stop);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_releaseSave(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    saving.join();
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_release(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    playing.end();
    playingVoice = -1;
    recording.clear();
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateCreate(JNIEnv *,
                                                                                 jobject) {
    std::lock_guard<std::mutex> guard(lock);
    destroyed = false;
    mainHeld = false;
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateStart(JNIEnv *,
                                                                                jobject) {
}

// Stops playback; the voice stays the last started, so its own toggle still turns it off.
JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateStop(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    playing.end();
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateDestroy(JNIEnv *,
                                                                                  jobject) {
    std::lock_guard<std::mutex> guard(lock);
    destroyed = true;
    destroyedChanged.notify_all();
}

}  // extern "C"
