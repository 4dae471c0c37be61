// Stand-in for the device motion sensors (gyroscope, accelerometer and magnetometer fused into an
// orientation). It reads no hardware: the orientation matrices are plain state that a test sets,
// then, while started, runs the listener as a sensor event would. Matrices are 3x3, row-major; an
// orientation matrix takes device coordinates to north-east-down (its columns are the device's x,
// y and z axes), and the SkyBox's scope looks along the device's y axis.
package com.norvelin.skysafari;

import android.content.Context;

public class SensorFusion
	{
	public boolean hasGyroscope = true;
	public float[] gameRotationSensorMatrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	public float[] smoothedAccMagSensorMatrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	// run on every new orientation while started
	public Runnable listener;

	private boolean running;

	public SensorFusion(Context context)
		{
		}

	public void start()
		{
		running = true;
		}

	// Rotation by angleRad about the given axis (Rodrigues' formula).
	public float[] calculateRotationMatrix(float angleRad, float[] axis)
		{
		double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
		double x = axis[0] / len, y = axis[1] / len, z = axis[2] / len;
		double c = Math.cos(angleRad), s = Math.sin(angleRad), t = 1. - c;

		return new float[]
			{
			(float)(t * x * x + c), (float)(t * x * y - s * z), (float)(t * x * z + s * y),
			(float)(t * x * y + s * z), (float)(t * y * y + c), (float)(t * y * z - s * x),
			(float)(t * x * z - s * y), (float)(t * y * z + s * x), (float)(t * z * z + c)
			};
		}

	public float[] matrixMultiplication(float[] a, float[] b)
		{
		float[] result = new float[9];

		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				result[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
		return result;
		}

	public double[] transposeMatrix(double[] m)
		{
		return new double[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] };
		}
	}
