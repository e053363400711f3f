/*
 * Stand-in for the native program that embeds a JVM and loads the omnijava classes; not that program.
 * Usage, from the project root: target/ojhost CODEBASE CLASS [LIBRARY.so | FUNCTION]...
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* OJUtilities.registerMethod: binds the native method to the host's function of that name. */
static void JNICALL registerMethod (JNIEnv *env, jclass utilities, jclass clazz, jstring name, jstring signature,
                                    jstring functionName, jstring typeKey, jint allowedPrivileges)
{
    const char *function = (*env)->GetStringUTFChars(env, functionName, NULL);
    JNINativeMethod method = {(char *)(*env)->GetStringUTFChars(env, name, NULL),
                              (char *)(*env)->GetStringUTFChars(env, signature, NULL),
                              dlsym(RTLD_DEFAULT, function)};

    if (method.fnPtr == NULL)
        printf("'%s': no such function in the host\n", function);
    else
        (*env)->RegisterNatives(env, clazz, &method, 1);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, functionName, function);
    (*env)->ReleaseStringUTFChars(env, name, method.name);
    (*env)->ReleaseStringUTFChars(env, signature, method.signature);
}

#define CHECK if ((*env)->ExceptionCheck(env)) return 1

/* Returns 1 when a step fails; a Java exception still pending is printed by main. */
static int run (JNIEnv *env, int argc, char **argv)
{
    JNINativeMethod native = {"registerMethod",
        "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", registerMethod};
    jclass utilities = (*env)->FindClass(env, "com/seltatec/omnijava/OJUtilities");
    CHECK;
    jclass managerClass = (*env)->FindClass(env, "com/seltatec/omnijava/OJSecurityManager");
    CHECK;
    jclass loaderClass = (*env)->FindClass(env, "com/seltatec/omnijava/OJClassLoader");
    CHECK;
    if ((*env)->RegisterNatives(env, utilities, &native, 1) != 0)
        return 1;

    jobject manager = (*env)->CallStaticObjectMethod(env, managerClass,
        (*env)->GetStaticMethodID(env, managerClass, "install", "()Lcom/seltatec/omnijava/OJSecurityManager;"));
    CHECK;
    jmethodID registerByName = (*env)->GetStaticMethodID(env, utilities, "registerNativeMethodWithFunctionName", "(Ljava/lang/String;I)V");
    for (int i = 3; i < argc; i++) {
        size_t length = strlen(argv[i]);
        if (length > 3 && strcmp(argv[i] + length - 3, ".so") == 0) {
            if (dlopen(argv[i], RTLD_NOW | RTLD_GLOBAL) == NULL) {
                fprintf(stderr, "%s\n", dlerror());
                return 1;
            }
        } else {
            (*env)->CallStaticVoidMethod(env, utilities, registerByName, (*env)->NewStringUTF(env, argv[i]), 0);
            CHECK;
        }
    }

    jstring codeBase = (*env)->NewStringUTF(env, argv[1]);
    jobject loader = (*env)->CallStaticObjectMethod(env, loaderClass,
        (*env)->GetStaticMethodID(env, loaderClass, "createClassLoader", "(Ljava/lang/String;)Lcom/seltatec/omnijava/OJClassLoader;"), codeBase);
    CHECK;
    jclass mainClass = (*env)->CallObjectMethod(env, loader,
        (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), (*env)->NewStringUTF(env, argv[2]));
    CHECK;
    jmethodID mainMethod = (*env)->GetStaticMethodID(env, mainClass, "main", "([Ljava/lang/String;)V");
    CHECK;
    jobject codeSource = (*env)->CallStaticObjectMethod(env, utilities,
        (*env)->GetStaticMethodID(env, utilities, "createCodeSource", "(Ljava/lang/String;)Ljava/security/CodeSource;"), codeBase);
    CHECK;
    jobjectArray arguments = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    jmethodID pop = (*env)->GetMethodID(env, managerClass, "popImplicitCodeSource", "()I");
    (*env)->CallIntMethod(env, manager, (*env)->GetMethodID(env, managerClass, "pushImplicitCodeSource", "(Ljava/security/CodeSource;)I"), codeSource);
    CHECK;

    (*env)->CallStaticVoidMethod(env, mainClass, mainMethod, arguments);
    int threw = (*env)->ExceptionCheck(env);
    if (threw)
        (*env)->ExceptionDescribe(env);
    (*env)->CallIntMethod(env, manager, pop);
    return threw || (*env)->ExceptionCheck(env);
}

int main (int argc, char **argv)
{
    if (argc < 3) {
        fprintf(stderr, "usage: %s CODEBASE CLASS [LIBRARY.so | FUNCTION]...\n", argv[0]);
        return 2;
    }

    const char *classPath = getenv("CLASSPATH");
    char classPathOption[8192];
    snprintf(classPathOption, sizeof classPathOption, "-Djava.class.path=target/classes%s%s",
             classPath != NULL ? ":" : "", classPath != NULL ? classPath : "");
    JavaVMOption options[] = {{classPathOption}, {"-Djava.security.manager=allow"}, {"-Djava.security.policy=stubs/ojhost.policy"}};
    JavaVMInitArgs vmArguments = {JNI_VERSION_1_8, 3, options, JNI_FALSE};
    JavaVM *vm;
    JNIEnv *env;
    if (JNI_CreateJavaVM(&vm, (void **)&env, &vmArguments) != JNI_OK) {
        fprintf(stderr, "the VM did not start\n");
        return 1;
    }

    int status = run(env, argc, argv);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*vm)->DestroyJavaVM(vm);
    return status;
}
