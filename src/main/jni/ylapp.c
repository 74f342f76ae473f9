/*
 * libYLApp: desencrypt(key, data) for HttpUtils and DeviceActivity.
 * DES in ECB mode with PKCS5 padding over the UTF-8 bytes of data, with the 8 bytes that the
 * base64 text key decodes to; the result is base64 without line breaks.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>
#include <openssl/evp.h>

/* The Java string as UTF-8 (GetStringUTFChars gives modified UTF-8). */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, int *len)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray)(*env)->CallObjectMethod(env, s, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (array == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *out = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *)out);
    return out;
}

static jstring desencrypt(JNIEnv *env, jstring key, jstring data)
{
    if (key == NULL || data == NULL)
        return NULL;
    int key_text_len, data_len;
    unsigned char *key_text = utf8_bytes(env, key, &key_text_len);
    unsigned char *plain = utf8_bytes(env, data, &data_len);
    if (key_text == NULL || plain == NULL) {
        free(key_text);
        free(plain);
        return NULL;
    }

    unsigned char decoded[64] = {0};
    int decoded_len = key_text_len <= 88 ? EVP_DecodeBlock(decoded, key_text, key_text_len) : -1;
    free(key_text);
    if (decoded_len < 8) {
        free(plain);
        return NULL;
    }
    DES_cblock des_key;
    DES_key_schedule schedule;
    memcpy(des_key, decoded, 8);
    DES_set_key_unchecked(&des_key, &schedule);

    int pad = 8 - data_len % 8;
    int cipher_len = data_len + pad;
    unsigned char *buffer = malloc(cipher_len);
    memcpy(buffer, plain, data_len);
    memset(buffer + data_len, pad, pad);
    free(plain);
    for (int i = 0; i < cipher_len; i += 8)
        DES_ecb_encrypt((const_DES_cblock *)(buffer + i), (DES_cblock *)(buffer + i), &schedule, DES_ENCRYPT);

    char *encoded = malloc(4 * ((cipher_len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)encoded, buffer, cipher_len);
    free(buffer);
    jstring result = (*env)->NewStringUTF(env, encoded);
    free(encoded);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_yl_ylapp_HttpUtils_desencrypt(JNIEnv *env, jobject self, jstring key, jstring data)
{
    return desencrypt(env, key, data);
}

JNIEXPORT jstring JNICALL Java_com_yl_ylapp_DeviceActivity_desencrypt(JNIEnv *env, jobject self, jstring key, jstring data)
{
    return desencrypt(env, key, data);
}
