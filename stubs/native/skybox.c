/*
 * Stand-in for the native plate-solving library behind the `native` methods of SkyBox.java
 * (JNI symbols Java_com_norvelin_skysafari_SkyBox_<name>). It solves nothing: it keeps the stacked
 * image it is given and answers from it (size, centre) and from the telescope fields set before
 * with setSkyBoxTelescopeFields (centre RA/Dec, position angle, scale, site, time), or plain
 * defaults. Angles are radians, the scale is radians per pixel, times are Julian dates.
 *
 * Image handles: stackImageBuffers returns 1 and writes the handle (a pointer) into
 * cImageData[0] (low 32 bits) and cImageData[1] (high 32 bits) when the stacked image has any
 * contrast, 0 when it is blank (nothing to solve). A handle stays valid until the next successful
 * stack; the one before it is then freed.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux skybox.c -o libskybox.so
 */

#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <sys/time.h>

typedef struct
	{
	int width;
	int height;
	int *pixels;
	double ra;
	double dec;
	double pa;
	double scale;
	double latitude;
	double longitude;
	double jd;
	} SkyImage;

/* values set by setSkyBoxTelescopeFields; the next image takes them */
static double fieldRA = 0.0;
static double fieldDec = 0.0;
static double fieldPA = 0.0;
static double fieldScale = 2.908882086657216e-4;	/* one arcminute per pixel */
static double fieldLatitude = 0.0;
static double fieldLongitude = 0.0;
static double fieldJD = 0.0;						/* 0 = the clock at stacking time */

static SkyImage *lastImage = NULL;

static double currentJulianDate(void)
	{
	struct timeval tv;

	gettimeofday(&tv, NULL);
	return 2440587.5 + ((double)tv.tv_sec + tv.tv_usec / 1e6) / 86400.0;
	}

static SkyImage *imageFromHandle(jlong handle)
	{
	return (SkyImage *)(intptr_t)handle;
	}

JNIEXPORT void JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyBoxModelInfo(JNIEnv *env, jclass cls, jstring modelName, jobject modelInfo)
	{
	/* the one camera model with known ideal settings; every other model has none */
	static const char *knownModel = "SkyBox Reference Camera";
	const char *name;
	jboolean found = JNI_FALSE;
	jclass infoClass;

	if (modelInfo == NULL)
		return;

	if (modelName != NULL)
		{
		name = (*env)->GetStringUTFChars(env, modelName, NULL);
		found = name != NULL && strcmp(name, knownModel) == 0;
		if (name != NULL)
			(*env)->ReleaseStringUTFChars(env, modelName, name);
		}

	infoClass = (*env)->GetObjectClass(env, modelInfo);
	(*env)->SetBooleanField(env, modelInfo, (*env)->GetFieldID(env, infoClass, "found", "Z"), found);
	(*env)->SetFloatField(env, modelInfo, (*env)->GetFieldID(env, infoClass, "exposure", "F"), found ? 4.0f : 0.0f);
	(*env)->SetIntField(env, modelInfo, (*env)->GetFieldID(env, infoClass, "iso", "I"), found ? 800 : 0);
	(*env)->SetFloatField(env, modelInfo, (*env)->GetFieldID(env, infoClass, "focus", "F"), found ? 0.1f : 0.0f);
	}

/*
 * parms: "key=value" pairs separated by ';' (keys ra, dec, pa, scale, lat, lon, jd). Returns the
 * number of fields set; unknown keys are skipped.
 */
JNIEXPORT jint JNICALL Java_com_norvelin_skysafari_SkyBox_setSkyBoxTelescopeFields(JNIEnv *env, jclass cls, jstring parms)
	{
	const char *text;
	char *copy, *pair, *save = NULL;
	int count = 0;

	if (parms == NULL)
		return 0;

	text = (*env)->GetStringUTFChars(env, parms, NULL);
	copy = strdup(text);
	(*env)->ReleaseStringUTFChars(env, parms, text);

	for (pair = strtok_r(copy, ";", &save); pair != NULL; pair = strtok_r(NULL, ";", &save))
		{
		char *eq = strchr(pair, '=');
		char *key = pair;
		double value;

		if (eq == NULL)
			continue;
		*eq = '\0';
		while (*key == ' ' || *key == '\n' || *key == '\t')
			key++;
		value = atof(eq + 1);

		if (strcmp(key, "ra") == 0)
			fieldRA = value;
		else if (strcmp(key, "dec") == 0)
			fieldDec = value;
		else if (strcmp(key, "pa") == 0)
			fieldPA = value;
		else if (strcmp(key, "scale") == 0)
			fieldScale = value;
		else if (strcmp(key, "lat") == 0)
			fieldLatitude = value;
		else if (strcmp(key, "lon") == 0)
			fieldLongitude = value;
		else if (strcmp(key, "jd") == 0)
			fieldJD = value;
		else
			continue;
		count++;
		}

	free(copy);
	return count;
	}

JNIEXPORT jint JNICALL Java_com_norvelin_skysafari_SkyBox_stackImageBuffers(JNIEnv *env, jclass cls, jintArray stackBufferInt, jint width, jint height, jintArray cImageData)
	{
	SkyImage *image;
	jint handleWords[2];
	jlong handle;
	int minValue, maxValue, i, n;

	if (stackBufferInt == NULL || cImageData == NULL || width <= 0 || height <= 0)
		return 0;
	n = width * height;
	if ((*env)->GetArrayLength(env, stackBufferInt) < n || (*env)->GetArrayLength(env, cImageData) < 2)
		return 0;

	image = calloc(1, sizeof(SkyImage));
	image->pixels = malloc(sizeof(int) * n);
	(*env)->GetIntArrayRegion(env, stackBufferInt, 0, n, image->pixels);

	/* a blank image has no stars to solve */
	minValue = maxValue = image->pixels[0];
	for (i = 1; i < n; i++)
		{
		if (image->pixels[i] < minValue)
			minValue = image->pixels[i];
		if (image->pixels[i] > maxValue)
			maxValue = image->pixels[i];
		}
	if (maxValue == minValue)
		{
		free(image->pixels);
		free(image);
		return 0;
		}

	image->width = width;
	image->height = height;
	image->ra = fieldRA;
	image->dec = fieldDec;
	image->pa = fieldPA;
	image->scale = fieldScale;
	image->latitude = fieldLatitude;
	image->longitude = fieldLongitude;
	image->jd = fieldJD != 0.0 ? fieldJD : currentJulianDate();
	fieldJD = 0.0;

	if (lastImage != NULL)
		{
		free(lastImage->pixels);
		free(lastImage);
		}
	lastImage = image;

	handle = (jlong)(intptr_t)image;
	handleWords[0] = (jint)(handle & 0xffffffff);
	handleWords[1] = (jint)((handle >> 32) & 0xffffffff);
	(*env)->SetIntArrayRegion(env, cImageData, 0, 2, handleWords);
	return 1;
	}

JNIEXPORT jint JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageWidth(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->width : 0;
	}

JNIEXPORT jint JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageHeight(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->height : 0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageCenterRA(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->ra : 0.0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageCenterDec(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->dec : 0.0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageCenterPA(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->pa : 0.0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageScale(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->scale : 0.0;
	}

JNIEXPORT jfloat JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageCenterX(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->width / 2.0f : 0.0f;
	}

JNIEXPORT jfloat JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageCenterY(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->height / 2.0f : 0.0f;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageLatitude(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->latitude : 0.0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageLongitude(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->longitude : 0.0;
	}

JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_getSkyImageJulianDate(JNIEnv *env, jclass cls, jlong cImageData)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? image->jd : 0.0;
	}

/*
 * Tangent-plane (gnomonic) conversion around the image centre: x grows to the east and y grows to
 * the south when the position angle is 0; the position angle turns the image from north through
 * east. uvw receives the equatorial unit vector (x toward RA 0, z toward the north pole).
 */
JNIEXPORT void JNICALL Java_com_norvelin_skysafari_SkyBox_convertSkyImageXYToUVWVector(JNIEnv *env, jclass cls, jlong cImageData, jfloat x, jfloat y, jdoubleArray uvw)
	{
	SkyImage *image = imageFromHandle(cImageData);
	double dx, dy, xi, eta, center[3], east[3], north[3], v[3], len;
	int i;

	if (image == NULL || uvw == NULL || (*env)->GetArrayLength(env, uvw) < 3)
		return;

	dx = (x - image->width / 2.0) * image->scale;
	dy = (image->height / 2.0 - y) * image->scale;
	xi = dx * cos(image->pa) + dy * sin(image->pa);
	eta = -dx * sin(image->pa) + dy * cos(image->pa);

	center[0] = cos(image->dec) * cos(image->ra);
	center[1] = cos(image->dec) * sin(image->ra);
	center[2] = sin(image->dec);
	east[0] = -sin(image->ra);
	east[1] = cos(image->ra);
	east[2] = 0.0;
	north[0] = -sin(image->dec) * cos(image->ra);
	north[1] = -sin(image->dec) * sin(image->ra);
	north[2] = cos(image->dec);

	for (i = 0; i < 3; i++)
		v[i] = center[i] + xi * east[i] + eta * north[i];
	len = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	for (i = 0; i < 3; i++)
		v[i] /= len;

	(*env)->SetDoubleArrayRegion(env, uvw, 0, 3, v);
	}

/* angle (radians) to a length in image pixels; the scale is the same in every direction */
JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_convertSkyImageAngleToScale(JNIEnv *env, jclass cls, jlong cImageData, jdouble angle, jdouble rot)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL && image->scale != 0.0 ? angle / image->scale : 0.0;
	}

/* length in image pixels to an angle (radians) */
JNIEXPORT jdouble JNICALL Java_com_norvelin_skysafari_SkyBox_convertSkyImageScaleToAngle(JNIEnv *env, jclass cls, jlong cImageData, jdouble angle, jdouble rot)
	{
	SkyImage *image = imageFromHandle(cImageData);

	return image != NULL ? angle * image->scale : 0.0;
	}

/*
 * Appends one line about the image to the file. A null file name (the start of a tracking
 * session) writes nothing.
 */
JNIEXPORT void JNICALL Java_com_norvelin_skysafari_SkyBox_astrometryLog(JNIEnv *env, jclass cls, jlong pImage, jstring filename)
	{
	SkyImage *image = imageFromHandle(pImage);
	const char *path;
	FILE *file;

	if (filename == NULL)
		return;

	path = (*env)->GetStringUTFChars(env, filename, NULL);
	file = fopen(path, "a");
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (file == NULL)
		return;

	if (image != NULL)
		fprintf(file, "JD %.6f RA %.6f Dec %.6f PA %.6f Scale %.9f Size %dx%d\n",
				image->jd, image->ra, image->dec, image->pa, image->scale, image->width, image->height);
	else
		fprintf(file, "No image\n");
	fclose(file);
	}
